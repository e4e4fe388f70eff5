package com.renrolix.hypervibe2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.renrolix.hypervibe";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hypervibeLive";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "2.0";
  public static final String BUILD_TIME = "2018-09-05 09:34:05";
  public static final int BUILD_VER = 117;
  public static final String FLAVOR_ver = "hypervibe";
  public static final String FLAVOR_env = "live";
}
