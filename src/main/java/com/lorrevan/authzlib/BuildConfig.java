package com.lorrevan.authzlib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorrevan.authzlib";
  public static final String BUILD_TYPE = "release";
}
