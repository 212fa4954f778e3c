/*
 * Converts between pixels and dips using the display density of the given context.
 */
package com.meldelix.sdk.mobileads.mraid.util;

import android.content.Context;

/**
 * Converts between device-independent pixels and pixels with the display density.
 */
public class Dips {

    private static float density(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float pixelsToFloatDips(int pixels, Context context) {
        // Not rounded.
        return pixels / density(context);
    }

    public static int dipsToIntPixels(int dips, Context context) {
        // Adding 0.5 then truncating rounds non-negative values to the nearest pixel: 3 dips at
        // density 1.5 gives 4.5 + 0.5, which is 5.
        return (int) (dips * density(context) + 0.5f);
    }
}
