package net.bradalin.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "me.telekomcloud.storage";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ct";
  public static final int VERSION_CODE = 30304;
  public static final String VERSION_NAME = "3.3.4";
}
