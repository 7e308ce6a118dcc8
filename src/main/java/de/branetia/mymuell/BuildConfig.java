package de.branetia.mymuell;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jumomind.evs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "evs";
  public static final int VERSION_CODE = 1075;
  public static final String VERSION_NAME = "9.16.4";
}
