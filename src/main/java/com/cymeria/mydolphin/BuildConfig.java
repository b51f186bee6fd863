package com.cymeria.mydolphin;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.garvovex.mydolphin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "garvovex";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "1.0.20";
  public static final boolean TRANSLATE = true;
  public static final boolean ISTECH = false;
  public static final String BRAND = "garvovex";
}
