// Stand-in for the Google Mobile Ads SDK (play-services-ads), written from its callers in this project.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in dp. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50, "320x50_mb");
    public static final AdSize LEADERBOARD = new AdSize(728, 90, "728x90_as");
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, "300x250_as");
    public static final AdSize INVALID = new AdSize(0, 0, "invalid");

    private final int width;
    private final int height;
    private final String name;

    public AdSize(int width, int height) {
        this(width, height, width + "x" + height + "_as");
    }

    private AdSize(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }

    /**
     * An anchored banner as wide as asked: its height grows with the width (50 dp at 320 dp), between
     * 50 dp and 90 dp, and at most 15% of the screen height. A width that is not positive, or wider
     * than the screen, gives INVALID.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        if (context == null || widthDp <= 0) {
            return INVALID;
        }
        android.content.res.Configuration configuration = context.getResources().getConfiguration();
        if (configuration.screenWidthDp > 0 && widthDp > configuration.screenWidthDp) {
            return INVALID;
        }
        int height = Math.round(widthDp * 50f / 320f);
        height = Math.max(50, Math.min(90, height));
        if (configuration.screenHeightDp > 0) {
            height = Math.max(32, Math.min(height, Math.round(configuration.screenHeightDp * 0.15f)));
        }
        return new AdSize(widthDp, height, widthDp + "x" + height + "_as");
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    @Override
    public String toString() {
        return name;
    }
}
