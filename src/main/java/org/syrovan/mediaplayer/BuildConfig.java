package org.syrovan.mediaplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.syrovan.MCMP3PlayerActivity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normal";
  public static final String MCFLAVOR = "Standard Release (Hydrogen)";
  public static final int VERSION_CODE = 216;
  public static final String VERSION_NAME = "1.2.5.7 . 2021-07-15 13-08-48";
}
