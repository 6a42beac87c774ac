package com.ixrovel.cutpaper;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
