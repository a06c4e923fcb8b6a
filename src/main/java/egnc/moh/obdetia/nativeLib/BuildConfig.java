package egnc.moh.obdetia.nativeLib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "egnc.moh.obdetia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50109006;
  public static final String VERSION_NAME = "5.1.9";
  public static final boolean enableFidder = false;
  public static final int resourceVersion = 1;
}
