package com.sydabex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.lanrotor.anywhere";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lanrotor";
  public static final int VERSION_CODE = 163;
  public static final String VERSION_NAME = "3.13.2.20200506";
}
