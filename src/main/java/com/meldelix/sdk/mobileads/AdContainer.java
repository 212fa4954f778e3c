package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

/**
 * The surface a creative renders into: a banner view (through BannerViewProxy), the full-screen
 * InterstitialActivity or the InterstitialTranslucentDialog.
 */
public interface AdContainer {

    void closeAd();

    Context getContext();

    void hideCloseButton();

    void hideOverlay(View view);

    void showAd(View view);

    void showAdOverlay(View view);

    void showAdOverlayCentred(View view);

    void showCloseButton(DismissalOptions.CloseButtonPosition position);
}
