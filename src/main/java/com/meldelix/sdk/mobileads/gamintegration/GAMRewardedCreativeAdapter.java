/*
 * Loads a Google Ad Manager rewarded ad with RewardedAd.load and passes its lifecycle events on to
 * the CreativeAdapterDelegate. Once the ad arrives, loadAd keeps it in mRewardedAd and attaches a
 * paid-event listener and a full-screen callback to it. showDirectAd relies on that earlier load
 * and only logs while mRewardedAd is null. The network name, type and request ID getters all read
 * the loaded ad's response info, so they return null before loading, after dismissal and after
 * destroyAd. When the user earns the reward, the show call's reward listener reports credit to the
 * delegate.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Locale;

/**
 * Google Ad Manager rewarded creative adapter implementation.
 */
public class GAMRewardedCreativeAdapter extends BaseGAMCreativeAdapter {

    private static final String LOG_TAG = "GAMRewardedCreativeAdapter";

    private AdManagerAdRequest mGAMRequest;
    /**
     * Set in onAdLoaded and cleared on load failure, on dismissal and in destroyAd; showDirectAd
     * and the network getters test it for null.
     */
    private RewardedAd mRewardedAd;
    /**
     * Kept from loadAd for the later show, where showDirectAd casts it to Activity, so loadAd must
     * be passed an Activity.
     */
    private Context mContext;

    GAMRewardedCreativeAdapter(LineItem adObject, CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration adConfiguration) {
        super(adObject, delegate, reportService, adConfiguration);
    }

    /**
     * Combines custom data built from callbackParams with the player ID from the base class, and
     * logs both before building.
     */
    private ServerSideVerificationOptions createSSVOptions(String callbackParams) {
        String customData = createCustomData(callbackParams);
        String userId = getPlayerId();
        AdLog.d(LOG_TAG, "createSSVOptions: customData=" + customData + " and playerId=" + userId);
        return new ServerSideVerificationOptions.Builder().setCustomData(customData).setUserId(userId).build();
    }

    @Override
    public void destroyAd() {
        // The ad and its stored revenue data are cleared only when an ad is held, while the base
        // cleanup below runs in every case.
        if (mRewardedAd != null) {
            mRewardedAd = null;
            mRevenueData = null;
        }
        super.destroyAd();
    }

    @Override
    public String getAdSlotName() {
        return mAd.getAdSlotName();
    }

    @Override
    public String getImpressionId() {
        return mAd.getImpressionId();
    }

    @Override
    public long getLineItemId() {
        return mAd.getLineItemId();
    }

    @Override
    public String getNetworkName() {
        if (mRewardedAd != null) {
            // Maps the mediation adapter class name of the loaded response through the base
            // class's getNetworkType.
            return super.getNetworkType(mRewardedAd.getResponseInfo().getMediationAdapterClassName());
        }
        return null;
    }

    @Override
    public String getNetworkRequestID() {
        if (mRewardedAd != null) {
            return mRewardedAd.getResponseInfo().getResponseId();
        }
        return null;
    }

    @Override
    public String getNetworkType() {
        if (mRewardedAd != null) {
            // Same mapping as getNetworkName with ":RWD" appended, so a mapped value X is returned
            // as "X:RWD".
            return super.getNetworkType(mRewardedAd.getResponseInfo().getMediationAdapterClassName()) + ":RWD";
        }
        return null;
    }

    @Override
    public AdReportService getReportService() {
        return this.mReportService;
    }

    @Override
    public void loadAd(Context context) {
        // With no delegate there is nobody to report results to, so no request is sent.
        if (mDelegate == null) {
            return;
        }
        AdLog.d(LOG_TAG, "loadAd");
        mContext = context;
        mGAMRequest = createGAMRequest(null);
        RewardedAd.load(mContext, mContent.getVic(), mGAMRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Builds the text passed to the delegate, for example "domain: D, code: 3,
                // message: M".
                String errorString = String.format(Locale.getDefault(), "domain: %s, code: %d, message: %s", loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                AdLog.e(LOG_TAG, "onAdFailedToLoad, error = " + errorString);
                if(mDelegate == null){
                    return;
                }
                // Drops any previously loaded ad, so the getters and showDirectAd stop using it
                // after a failed load.
                mRewardedAd = null;
                mDelegate.onFailedToLoadAd(GAMRewardedCreativeAdapter.this, errorString, createAdLifeCycleCallbackDetailsFromGAMObjects(loadAdError));
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                AdLog.d(LOG_TAG, "onAdLoaded");
                // The ad is stored before onLoadedAd is called, so delegate code can already read
                // the network name and request ID.
                mRewardedAd = rewardedAd;
                if(mDelegate != null){
                    mDelegate.onLoadedAd(GAMRewardedCreativeAdapter.this, createAdLifeCycleCallbackDetailsFromGAMObjects(rewardedAd));
                }
                // Any Throwable from attaching the listener is caught and logged, so the
                // full-screen callback below is still installed.
                try {
                    mRewardedAd.setOnPaidEventListener(mRevenueData -> {
                        // The lambda parameter shares the field's name, so the qualified this is
                        // needed to store the value in the field; destroyAd clears it.
                        GAMRewardedCreativeAdapter.this.mRevenueData = mRevenueData;
                        AdLog.i(LOG_TAG, String.format(
                                Locale.getDefault(),
                                "Paid event of value %d microcents in currency %s of precision %s%n"
                                        + " occurred for ad unit %s from ad network %s.",
                                mRevenueData.getValueMicros(),
                                mRevenueData.getCurrencyCode(),
                                mRevenueData.getPrecisionType(),
                                mRewardedAd.getAdUnitId(),
                                mRewardedAd.getResponseInfo().getMediationAdapterClassName()));
                        // Signals impression-level revenue by impression ID, but only while both
                        // the delegate and the line item are still present.
                        if(mDelegate != null && mAd != null){
                            mDelegate.onReceivedIlrd(mAd.getImpressionId());
                        }
                    });
                } catch (Throwable ex){
                    AdLog.e(LOG_TAG, "Failed to invoke setOnPaidEventListener, e=" + ex.getMessage());
                }

                mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdClicked() {
                        GAMRewardedCreativeAdapter.this.onAdClicked();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        AdLog.d(LOG_TAG, "onAdDismissedFullScreenContent");
                        // A dismissed ad is used up, so clearing it stops showDirectAd from
                        // showing it again until another load succeeds; the close request is sent
                        // before the closed notice.
                        mRewardedAd = null;
                        if(mDelegate != null){
                            mDelegate.onCreativeAdapterRequestClose(GAMRewardedCreativeAdapter.this);
                            mDelegate.onDirectAdClosed(GAMRewardedCreativeAdapter.this);
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // The ad is left in place here, unlike on dismissal.
                        AdLog.e(LOG_TAG, "onAdFailedToShowFullScreenContent");
                        if(mDelegate != null){
                            mDelegate.onFailedToDisplayDirectAd(GAMRewardedCreativeAdapter.this, createAdLifeCycleCallbackDetailsFromGAMObjects(adError));
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        AdLog.d(LOG_TAG, "onAdShowedFullScreenContent");
                        if(mDelegate != null){
                            mDelegate.onDisplayedDirectAd(GAMRewardedCreativeAdapter.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Does nothing for this adapter; display goes through showDirectAd.
     */
    @Override
    public void showAd(AdContainer adContainer) {
    }

    @Override
    public void showDirectAd(final String callbackParams) {
        String vic = mContent.getVic();
        AdLog.d(LOG_TAG, "showDirectAd: adUnitId=" + vic);
        if (mRewardedAd != null) {
            // The options are rebuilt on each show, so each call's callbackParams apply.
            ServerSideVerificationOptions ssvOptions = createSSVOptions(callbackParams);

            // Only lengths are reported, with 0 for null, so a user ID of "abc" is sent as 3.
            mReportService.reportSSVOptions(getNetworkRequestID(),
                    ssvOptions.getUserId() == null ? 0 : ssvOptions.getUserId().length(),
                    ssvOptions.getCustomData() == null ? 0 : ssvOptions.getCustomData().length());

            // Set before show so that these verification options accompany this display.
            mRewardedAd.setServerSideVerificationOptions(ssvOptions);
            mRewardedAd.show((Activity) mContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Credit is forwarded only while a delegate is set.
                    if(mDelegate != null){
                        mDelegate.onIncentivizedAdCredit();
                    }
                }
            });
        } else {
            AdLog.d(LOG_TAG, "The rewarded ad wasn't ready yet.");
        }
    }
}
