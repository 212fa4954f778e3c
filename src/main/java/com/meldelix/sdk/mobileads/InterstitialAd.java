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
    void show(String matchId);
    /**
     * The reward is shown on the congratulations view when showCongratsView is true.
     */
    void show(boolean showCongratsView, String reward);
    void setFacebookDelegate(FacebookDelegate delegate);
    void resetReportingAdSlotName();

    /**
     * Overrides the slot name used in reports; resetReportingAdSlotName goes back to the default.
     */
    void setReportingAdSlotName(String adSlotName);
    LoadedAdDetails getInternalLoadedAdDetails();
}
