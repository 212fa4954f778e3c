package com.meldelix.sdk.mobileads;

/**
 * The geometry a banner had before an MRAID resize, kept to undo it.
 */
class BannerDimensions {

    final int x;
    final int y;
    final int w;
    final int h;

    BannerDimensions(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
