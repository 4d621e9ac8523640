package com.syvalia.glossyshell.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "at.oe24.wrapper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "oe24";
  public static final int VERSION_CODE = 2024051601;
  public static final String VERSION_NAME = "4.0.0";
}
