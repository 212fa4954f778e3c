/*
 * Public contract for an interstitial ad: callers register delegates and targeting parameters,
 * precache, show it on a named surface, forward the host activity's pause and resume, set or reset
 * the reporting slot name, and read details of the loaded ad.
 */
package com.meldelix.sdk.mobileads;

public interface InterstitialAd {
    void addDelegate(InterstitialAdDelegate delegate);
    void addExtendedDelegate(ExtendedInterstitialAdDelegate delegate);
    void addTargetingParameter(String key, AdTargetingValue value);
    void destroy();
    String getAdCreativeType();
    BrandedHudIcon getBrandedHudIcon();
    String getRequestId();
    LoadedAdDetails getLoadedAdDetails();
    boolean isAvailable();
    void onPauseActivity();

    void onResumeActivity();
    @Deprecated
    String offerImageUrl();

    void precache();
    void removeAllTargetingParameters();
    void removeTargetingParameter(String key);
    void show(String surfaceName);
    /**
     * When precachedOnly is true, only an already precached ad is shown; no new load is started.
     */
    void show(boolean precachedOnly, String surfaceName);
    void setFacebookDelegate(FacebookDelegate delegate);
    void resetReportingAdSlotName();

    void setReportingAdSlotName(String adSlotName);
    LoadedAdDetails getInternalLoadedAdDetails();
}
