package cn.valbetor.embed.securitykeyboard;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.valbetor.embed.securitykeyboard";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yinhutongproduct";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
