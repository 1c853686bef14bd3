package com.garnelor.localdeep;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final String APPLICATION_ID = "com.garnelor.localdeep";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final String BUILD_TIME = "manual";
  public static final String BASE_URL = System.getProperty("localdeep.base_url", "https://app.example/localdeep/");
}
