// Stand-in for the Google Mobile Ads SDK (play-services-ads), written from its callers in this project.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.internal.StandInAdServer;

/** A loaded rewarded ad: the reward is earned when it is watched to its end. */
public abstract class RewardedAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private final StandInAdServer.FullScreen fullScreen;
    private ServerSideVerificationOptions serverSideVerificationOptions;

    protected RewardedAd(String adUnitId, ResponseInfo responseInfo) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
        this.fullScreen = new StandInAdServer.FullScreen(responseInfo);
    }

    /** Also takes an AdManagerAdRequest, which is an AdRequest. */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        StandInAdServer.request(adUnitId, request, (responseInfo, error) -> {
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(new RewardedAd(adUnitId, responseInfo) {});
            }
        });
    }

    public String getAdUnitId() { return adUnitId; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreen.setFullScreenContentCallback(callback); }

    public void setOnPaidEventListener(OnPaidEventListener listener) { fullScreen.setOnPaidEventListener(listener); }

    /**
     * The options are only stored in this stub, whereas Google's SDK sends their user id and
     * custom data with its server-side verification callback.
     */
    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.serverSideVerificationOptions = options;
    }

    public ServerSideVerificationOptions getServerSideVerificationOptions() {
        return serverSideVerificationOptions;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        fullScreen.show(activity, () -> {
            if (listener != null) {
                // This stub always grants an amount of 1 whose type is the ad unit id, whereas
                // Google's SDK reports the reward amount and type set up for the ad unit.
                listener.onUserEarnedReward(new RewardItem() {
                    @Override public int getAmount() { return 1; }

                    @Override public String getType() { return adUnitId; }
                });
            }
        });
    }
}
