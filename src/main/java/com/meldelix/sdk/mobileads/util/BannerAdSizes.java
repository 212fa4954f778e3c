package com.meldelix.sdk.mobileads.util;

/** The standard banner sizes in dp, and the size code reported with banner events. */
public final class BannerAdSizes {
    public static final int STANDARD_WIDTH = 320;
    public static final int STANDARD_HEIGHT = 50;
    public static final int MEDIUM_WIDTH = 300;
    public static final int MEDIUM_HEIGHT = 250;
    public static final int LEADERBOARD_WIDTH = 728;
    public static final int LEADERBOARD_HEIGHT = 90;

    private BannerAdSizes() { }

    /** width and height in one number: width * 10000 + height (320x50 gives 3200050). */
    public static Long convertAdSizeToLong(int width, int height) {
        return (long) width * 10000L + height;
    }
}
