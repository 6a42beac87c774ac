/*
 * Holds the custom permission name for JPush messages as a string constant.
 */
package com.ixrovel.cutpaper;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String JPUSH_MESSAGE="com.ixrovel.cutpaper.permission.JPUSH_MESSAGE";
  }
}
