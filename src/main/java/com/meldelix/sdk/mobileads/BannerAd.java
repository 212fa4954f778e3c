package com.meldelix.sdk.mobileads;

/**
 * A banner slot as the game sees it. BaseBannerView implements it by forwarding to its
 * controller, and BaseBannerController implements it for real.
 */
public interface BannerAd {

    void addTargetingParameter(String key, AdTargetingValue value);

    void removeTargetingParameter(String key);

    void removeAllTargetingParameters();

    void destroy();

    void disableWebViewInteraction();

    String getAdCreativeType();

    LoadedAdDetails getLoadedAdDetails();

    void onViewShown();

    void onViewHidden();

    void setFacebookDelegate(FacebookDelegate delegate);
}
