package com.ixsator.supai.call;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixsator.supai.call";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.5.1-call";
  public static final int VERSION_CODE = 9;
  public static final String SERVER_URL = "https://203.0.113.10";
  public static final boolean RELEASE_SIGNED = true;
}
