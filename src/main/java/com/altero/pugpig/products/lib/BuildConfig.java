package com.altero.pugpig.products.lib;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.altero.pugpig.products.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1460549888;
  public static final String VERSION_NAME = "1.6.0 (a0d9e43)";
  // Fields from build type: release
  public static final String PPFM_GIT_HASH = "a0d9e43";
  public static final String PPFM_MAJOR_VERSION = "1.6.0";
}
