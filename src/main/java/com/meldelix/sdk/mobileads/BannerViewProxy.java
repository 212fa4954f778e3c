/*
 * Adapts a banner view to the AdContainer interface by passing show, close and close-button calls
 * straight to it, while the overlay calls do nothing.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.view.View;

class BannerViewProxy implements AdContainer {

    /**
     * Every forwarding method uses this view directly, so the constructor needs a non-null view.
     */
    private BaseBannerView mBannerView;

    BannerViewProxy(BaseBannerView bannerView) {
        this.mBannerView = bannerView;
    }

    @Override
    public void closeAd() {
        mBannerView.closeAd();
    }

    @Override
    public Activity getContext() {
        // Throws ClassCastException unless the banner view was created with an Activity as its
        // context.
        return (Activity)mBannerView.getContext();
    }

    @Override
    public void hideCloseButton() {
        mBannerView.hideCloseButton();
    }

    @Override
    public void hideOverlay(final View child) {
    }

    @Override
    public void showAd(final View webView) {
        mBannerView.showAd(webView);
    }

    @Override
    public void showAdOverlay(final View child) {
    }

    @Override
    public void showAdOverlayCentred(final View child) {
    }

    @Override
    public void showCloseButton(DismissalOptions.CloseButtonPosition closeButtonPosition) {
        mBannerView.showCloseButton(closeButtonPosition);
    }
}
