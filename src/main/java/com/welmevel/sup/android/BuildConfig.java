package com.welmevel.sup.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.doradogames.conflictnations.worldwar3";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "con_ww3";
  public static final int VERSION_CODE = 210;
  public static final String VERSION_NAME = "0.210";
  public static final String welmevelAppLevel = "live";
}
