package com.wellelor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.drmolescope";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "doctor";
  public static final int VERSION_CODE = 3177;
  public static final String VERSION_NAME = "@string/app_version";
}
