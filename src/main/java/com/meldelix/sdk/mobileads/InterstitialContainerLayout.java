package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

/**
 * The root view of a full-screen container: a black layout that fills the window and holds the ad,
 * its overlays and the close button.
 */
public class InterstitialContainerLayout extends RelativeLayout {

    public InterstitialContainerLayout(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }
}
