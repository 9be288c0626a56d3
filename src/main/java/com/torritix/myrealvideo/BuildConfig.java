package com.torritix.myrealvideo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.torritix.myrealvideo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gms";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "1.5.0";

  public static final String WS_STAGE = "prod";
  // Fields from product flavor: gms
  public static final String MOBILE_SERVICES = "gms";
}
