/*
 * Holds compile-time switches for three ad formats and two image compression qualities, 50 and 15;
 * Java inlines such constants into the code that reads them, so changing one needs that code
 * rebuilt.
 */
package com.bravilix.ldp_base.constants;

public class Settings {
    // Ad related
    public static final boolean AD_BANNER_SWITCH = true;
    public static final boolean AD_INTERSTITIAL_SWITCH = true;
    public static final boolean AD_APP_OPEN_SWITCH = true;
    // Image compression level
    public static final int IMAGE_COMPRESS_QUALITY_HIGH = 50;
    public static final int IMAGE_COMPRESS_QUALITY_LOW = 15;
}
