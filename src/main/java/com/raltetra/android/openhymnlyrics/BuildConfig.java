package com.raltetra.android.openhymnlyrics;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raltetra.android.openhymnlyrics";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "@string/version";
  public static final int VERSION_CODE = 6;
}
