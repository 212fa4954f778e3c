package com.meldelix.sdk.mobileads.applovinintegration.utils;

/**
 * Wraps an AppLovin ad object so it can be configured, loaded and retrieved through a common interface.
 */
public interface AppLovinAd<T> {
    /**
     * Set an extra parameter on the ad
     *
     * @param key   the key for the parameter
     * @param value the value for the parameter
     */
    void setLocalExtraParameter(final String key, final Object value);

    /**
     * Load an ad
     */
    void loadAd();

    /**
     * Provides the wrapped ad object.
     * <p>
     * The following classes are supported:
     * {@link com.applovin.mediation.ads.MaxAdView}
     * {@link com.applovin.mediation.ads.MaxInterstitialAd}
     * {@link com.applovin.mediation.ads.MaxRewardedAd}
     *
     * @return the wrapped ad object
     */
    T getMediatedAdObject();
}
