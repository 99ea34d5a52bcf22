package com.ralrovan.nuogameentry;

/**
 * Automatic generated build configuration file.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralrovan.nuogameentry";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
    public static final boolean LICENSECHECK = true;
    public static final boolean DIST = false;
    public static final String TRUE_STOREFRONT = "NONE";
}
