package com.dsi.ant.usbservice;

/**
 * Automatic generated class to define constants based on current build context.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dsi.ant.usbservice";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 10520;
    public static final String VERSION_NAME = "1.5.2";
}
