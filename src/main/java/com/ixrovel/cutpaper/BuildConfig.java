package com.ixrovel.cutpaper;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  /** Server base URL; the system property cutpaper.server points it elsewhere. */
  public static final String SERVER_URL = System.getProperty("cutpaper.server", "http://203.0.113.10:8080/cutPaper");
}
