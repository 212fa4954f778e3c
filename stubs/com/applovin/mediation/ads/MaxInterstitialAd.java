// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), written from its callers in this project.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.impl.StandInMaxFullScreenAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

/** An interstitial ad for one ad unit. */
public class MaxInterstitialAd extends StandInMaxFullScreenAd {
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    public void setListener(MaxAdListener listener) { this.listener = listener; }

    @Override
    protected MaxAdListener listener() { return listener; }

    public void showAd(Activity activity) {
        show(activity, null);
    }

    @Override
    public void destroy() {
        super.destroy();
        listener = null;
    }
}
