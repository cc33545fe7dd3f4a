package com.branoza.fiyatgor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.branoza.fiyatgor";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 5;
  // Field from default config.
  public static final String VERSION_NAME = "1.60.5.1";
}
