// Stand-in for the Google Mobile Ads SDK (play-services-ads), written from its callers in this project.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.internal.StandInAdServer;

/** A loaded full-screen ad. */
public abstract class InterstitialAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private final StandInAdServer.FullScreen fullScreen;

    protected InterstitialAd(String adUnitId, ResponseInfo responseInfo) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
        this.fullScreen = new StandInAdServer.FullScreen(responseInfo);
    }

    /**
     * The context is ignored in this stub, whereas Google's SDK uses it to load the ad.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        StandInAdServer.request(adUnitId, request, (responseInfo, error) -> {
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(new InterstitialAd(adUnitId, responseInfo) {});
            }
        });
    }

    public String getAdUnitId() { return adUnitId; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreen.getFullScreenContentCallback(); }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreen.setFullScreenContentCallback(callback); }

    public void setOnPaidEventListener(OnPaidEventListener listener) { fullScreen.setOnPaidEventListener(listener); }

    public void show(Activity activity) {
        fullScreen.show(activity, null);
    }
}
