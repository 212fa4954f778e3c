package com.meldelix.sdk.mobileads;

/**
 * The kind of creative adapter a third-party factory is asked to instantiate.
 */
public enum CreativeAdapterType {
    CreativeBannerAdapter,
    CreativeInterstitialAdapter,
    CreativeRewardedAdapter
}
