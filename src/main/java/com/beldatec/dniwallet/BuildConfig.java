package com.beldatec.dniwallet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean SHAZAM_ENABLED = false;
  public static final String APPLICATION_ID = "com.beldatec.dniwallet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "defaultConfig";
  public static final int VERSION_CODE = 75;
  public static final String VERSION_NAME = "1.0.9.75";
  public static final boolean DEBUG_MODE = false;
  public static final boolean ROOT_CARD_MENU_NIE = false;
  public static final boolean ROOT_CARD_MENU_PASSPORT = false;
  public static final boolean IS_ASAN = false;
  public static final boolean VIDEO_DEMO_ENABLED = false;
  public static final boolean FIREBASE_CRASHLYTICS = false;
  public static final String VIDEO_DEMO_IDESP = "CAA000000";
  public static final String VIDEO_DEMO_CAN_USED = "330112";
  public static final String VIDEO_DEMO_CAN_WRITTEN = "987654";
  public static final boolean UPDATE_LOGO = true;
  public static final String UPDATE_LOGO_URL = "dniwallet";
  public static final String PROJECT_NAME = "dniwallet";
}
