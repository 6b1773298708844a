package com.lanbelor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.spiritAero";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "aero";
  public static final int VERSION_CODE = 174;
  public static final String VERSION_NAME = "1.7.4";
}
