package com.norleria.android.services;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norleria.android.services";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "0.0.1";
  public static final String BAL_SERVER = "balancer.example";
  public static final String DEV_SERVER = "dev-api.example";
  public static final boolean USE_DEV_SERVER = false;
}
