package com.meldelix.sdk.mobileads;

import android.content.Context;

/**
 * The banner view the game holds: a BaseBannerView driven by a BannerController, with the
 * position the game gave it.
 */
public class BannerView extends BaseBannerView implements BannerAdDelegateListener {

    private int mXPos;
    private int mYPos;

    public BannerView(Context context) {
        super(context);
    }

    public void setPosition(int x, int y) {
        mXPos = x;
        mYPos = y;
    }

    public int getXPos() {
        return mXPos;
    }

    public int getYPos() {
        return mYPos;
    }

    /**
     * Sets the largest size (dp) an ad may take in this view.
     */
    public void setMaxAdSize(int width, int height) {
        mController.setMaxAdSize(width, height);
    }

    @Override
    public void setDelegate(BannerAdDelegate delegate) {
        ((BannerController) mController).setDelegate(delegate);
    }

    public void setExtendedDelegate(ExtendedBannerAdDelegate delegate) {
        ((BannerController) mController).setExtendedDelegate(delegate);
    }
}
