package com.meldelix.sdk.mobileads;

/**
 * Told by a full-screen container (InterstitialActivity, InterstitialTranslucentDialog) about its
 * life cycle and about the user asking to close it.
 */
public interface InterstitialAdContainerDelegate {

    void onAdContainerCreated(AdContainer container);

    void onAdContainerVisible(AdContainer container);

    void onAdContainerHidden(AdContainer container);

    void onAdContainerDestroyed(AdContainer container);

    void onUserRequestedClose(AdContainer container);
}
