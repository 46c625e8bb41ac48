package com.cytarex.android.bandou;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cytarex.android.bandou";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bandou";
  public static final int VERSION_CODE = 224;
  public static final String VERSION_NAME = "2.2.4";
  public static final String CHANNEL_VALUE = "bandou";
  public static final String BASE_URL = "https://app.sample-shop.example";
  public static final String BASE_PAGE_URL = "https://app.sample-shop.example/app-weex";
  public static final boolean LOG_SWITCH = false;
  public static final String GROWINGIO_ID = "YOUR_GROWINGIO_ID";
  public static final String GROWINGIO_URL_SCHEME = "growing.YOUR_GROWINGIO_URL_SCHEME";
}
