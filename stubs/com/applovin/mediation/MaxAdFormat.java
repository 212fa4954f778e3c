// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), written from its callers in this project.
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

/** An ad format, with its size in dp for the view formats. */
public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat LEADER = new MaxAdFormat("LEADER", 728, 90);
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC", 300, 250);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", 0, 0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", 0, 0);

    private final String label;
    private final AppLovinSdkUtils.Size size;

    private MaxAdFormat(String label, int width, int height) {
        this.label = label;
        this.size = new AppLovinSdkUtils.Size(width, height);
    }

    public String getLabel() { return label; }

    public AppLovinSdkUtils.Size getSize() { return size; }

    /**
     * The size of an adaptive banner as wide as asked: its height grows with the width from this
     * format's height, up to 90 dp. MREC does not adapt.
     */
    public AppLovinSdkUtils.Size getAdaptiveSize(int widthDp, Context context) {
        if (this == MREC || size.getWidth() == 0 || widthDp <= 0) {
            return size;
        }
        int height = Math.round(widthDp * (float) size.getHeight() / size.getWidth());
        return new AppLovinSdkUtils.Size(widthDp, Math.max(size.getHeight(), Math.min(90, height)));
    }

    @Override
    public String toString() {
        return label;
    }
}
