// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), written from its callers in this project.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.impl.StandInMaxFullScreenAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/** The rewarded ad of one ad unit (one instance per ad unit): the reward comes when it is watched to its end. */
public class MaxRewardedAd extends StandInMaxFullScreenAd {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private MaxRewardedAdListener listener;
    private String lastCustomData;

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId) {
        MaxRewardedAd ad = INSTANCES.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            INSTANCES.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) { this.listener = listener; }

    @Override
    protected MaxAdListener listener() { return listener; }

    /** The custom data given to the last show, sent with the server-side reward callback. */
    public String getLastCustomData() { return lastCustomData; }

    public void showAd(String placement, String customData, Activity activity) {
        lastCustomData = customData;
        show(activity, ad -> {
            if (listener != null) {
                listener.onUserRewarded(ad, new MaxReward() {
                    @Override public String getLabel() { return ""; }

                    @Override public int getAmount() { return 0; }
                });
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        listener = null;
        synchronized (MaxRewardedAd.class) {
            INSTANCES.remove(getAdUnitId());
        }
    }
}
