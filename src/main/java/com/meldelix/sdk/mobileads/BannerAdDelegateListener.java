package com.meldelix.sdk.mobileads;

/**
 * Takes the delegate that receives a banner's callbacks.
 */
public interface BannerAdDelegateListener {

    void setDelegate(BannerAdDelegate delegate);
}
