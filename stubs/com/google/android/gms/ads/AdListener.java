// Stand-in for the Google Mobile Ads SDK (play-services-ads), written from its callers in this project.
package com.google.android.gms.ads;

/** Banner events; every method does nothing unless overridden. */
public abstract class AdListener {
    public void onAdClicked() {}

    public void onAdClosed() {}

    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdImpression() {}

    public void onAdLoaded() {}

    public void onAdOpened() {}
}
