package com.meldelix.sdk.mobileads.adquality;

public final class AdQualityConstants {
    /** The duration reported when no initialization was attempted. */
    public static final long AQ_INIT_NOT_ATTEMPTED_DURATION = -1L;
    public static final String IS_AD_QUALITY_SDK_NAME = "ISAdQuality";

    private AdQualityConstants() { }
}
