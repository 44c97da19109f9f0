package com.elronix.softphonelib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pocketitel.phone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pocketitel_commercial";
  public static final int VERSION_CODE = 3714;
  public static final String VERSION_NAME = "3.7.1.4";
}
