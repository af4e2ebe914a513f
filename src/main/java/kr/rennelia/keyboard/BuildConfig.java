package kr.rennelia.keyboard;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rennelia.keyboard";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pub";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String S_NAME = "";
  public static final String S_PHONE = "";
  public static final String S_MAIL = "";
  public static final boolean PUB = true;
  public static final String S_ACCOUNT = "";
}
