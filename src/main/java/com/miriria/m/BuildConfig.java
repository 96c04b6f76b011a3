package com.miriria.m;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.kiismc.m.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kiismc";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.1.14265";
}
