package com.meldelix.sdk.mobileads;

/**
 * Told by a banner's container when it becomes visible or hidden, and when the view takes a click
 * for the ad while web view interaction is disabled.
 */
public interface BannerAdContainerDelegate {

    void onAdContainerVisible(AdContainer container);

    void onAdContainerHidden(AdContainer container);

    void doExplicitClick();
}
