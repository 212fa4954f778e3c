/*
 * Wraps a Google Mobile Ads rewarded ad as a direct creative adapter that reports its lifecycle to
 * a CreativeAdapterDelegate. loadAd builds a request through the base class and loads the ad for
 * the line item's ad unit id. On success it stores the ad, reads revenue from the response extras,
 * notifies the delegate, and attaches paid-event and full-screen callbacks. showDirectAd only
 * works after a successful load: it attaches server-side verification options, reports their
 * lengths, and shows the ad on the context given to loadAd. Dismissal and destroyAd clear the
 * stored ad, so the network getters then return null.
 */
package com.meldelix.sdk.mobileads.admobintegration;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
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

public class AdMobRewardedCreativeAdapter extends BaseAdMobCreativeAdapter {
    private static final String LOG_TAG = AdMobRewardedCreativeAdapter.class.getSimpleName();

    /**
     * The loaded ad, null until onAdLoaded runs; it is reset on dismissal, on a load failure
     * reported to a delegate, and in destroyAd, and every getter and showDirectAd checks it before
     * use.
     */
    private RewardedAd mRewardedAd;

    private AdRequest mAdMobRequest;
    /**
     * Kept from loadAd so showDirectAd can cast it to Activity; passing a non-Activity context to
     * loadAd makes that cast throw ClassCastException at show time.
     */
    private Context mContext;

    AdMobRewardedCreativeAdapter(LineItem li, CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration adConfiguration) {
        super(li, delegate, reportService, adConfiguration);
    }

    /**
     * Combines the values from createCustomData and getPlayerId into verification options:
     * customData becomes the custom data and playerId becomes the user id.
     */
    private ServerSideVerificationOptions createSSVOptions(String customDataIn) {
        String customData = createCustomData(customDataIn);
        String playerId = getPlayerId();

        AdLog.d(LOG_TAG, "createSSVOptions: customData=" + customData + " and playerId=" + playerId);

        return new ServerSideVerificationOptions.Builder()
                .setCustomData(customData)
                .setUserId(playerId)
                .build();
    }

    @Override
    public void destroyAd() {
        // Only mRevenueData is cleared here, and only when an ad is held; the other revenue fields
        // keep their values until clearRevenueData runs.
        if (mRewardedAd != null) {
            mRewardedAd = null;
            mRevenueData = null;
        }

        super.destroyAd();
    }

    @Override
    public String getNetworkName() {
        if (mRewardedAd != null) {
            // Reduces the mediation adapter class name to its last dot-separated segment, e.g.
            // "a.b.ExampleAdapter" becomes "ExampleAdapter".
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
            // Appends ":RWD" so rewarded types are distinguishable, e.g. ad source "Example Net"
            // becomes "AMPExampleNet:RWD".
            return getNetworkType(mRewardedAd.getResponseInfo(), ":RWD");
        }

        return null;
    }

    @Override
    public void loadAd(Context context) {
        // Without a delegate no load is started, because the load results would have nowhere to
        // go.
        if (mDelegate == null) {
            return;
        }

        AdLog.d(LOG_TAG, "loadAd");

        mContext = context;
        // The base builder ignores its argument, so null is fine here; the request carries only
        // the consent and bid floor extras.
        mAdMobRequest = createAdMobRequest(null);

        RewardedAd.load(mContext, mContent.getVic(), mAdMobRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Example: domain "d", code 3 and message "No fill" give "domain: d, code:
                        // 3, message: No fill".
                        String errorMessage = String.format(
                                Locale.getDefault(),
                                "domain: %s, code: %d, message: %s",
                                loadAdError.getDomain(), loadAdError.getCode(),
                                loadAdError.getMessage());
                        AdLog.e(LOG_TAG, "onAdFailedToLoad, error = " + errorMessage);

                        // If the delegate is gone, the failure is only logged and mRewardedAd is
                        // left untouched.
                        if (mDelegate == null) {
                            return;
                        }

                        mRewardedAd = null;
                        mDelegate.onFailedToLoadAd(AdMobRewardedCreativeAdapter.this,
                                errorMessage, createAdLifeCycleCallbackDetailsFromAdMobObjects(loadAdError));
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        AdLog.d(LOG_TAG, "onAdLoaded");

                        mRewardedAd = rewardedAd;

                        // Revenue is read before the delegate is notified, so the values are
                        // already set when onLoadedAd runs.
                        updateRevenueFromResponseExtras(mRewardedAd.getResponseInfo());

                        if (mDelegate != null) {
                            // The base class returns null details for a RewardedAd, so the
                            // delegate gets none here.
                            mDelegate.onLoadedAd(AdMobRewardedCreativeAdapter.this, createAdLifeCycleCallbackDetailsFromAdMobObjects(rewardedAd));
                        }

                        // Any Throwable from registering the listener is logged and swallowed, so
                        // the full-screen callback below is still attached.
                        try {
                            //No explicit setVideoOptions
                            mRewardedAd.setOnPaidEventListener(adValue -> {
                                // A paid event overwrites the revenue read from the response
                                // extras at load time with the reported AdValue.
                                updateRevenueFromAdValue(adValue);

                                AdLog.i(LOG_TAG, String.format(
                                        Locale.getDefault(),
                                        "Paid event of value %d microcents in currency %s of precision %s%n " +
                                                "occurred for ad unit %s from ad network %s.",
                                        adValue.getValueMicros(),
                                        adValue.getCurrencyCode(),
                                        adValue.getPrecisionType(),
                                        mRewardedAd.getAdUnitId(),
                                        mRewardedAd.getResponseInfo().getMediationAdapterClassName()));

                                // The impression id comes from mAd, so the notification is skipped
                                // when mAd is null.
                                if (mDelegate != null && mAd != null) {
                                    mDelegate.onReceivedIlrd(mAd.getImpressionId());
                                }
                            });
                        } catch (Throwable e) {
                            AdLog.e(LOG_TAG, "Failed to invoke setOnPaidEventListener, e=" + e.getMessage());
                        }

                        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                AdMobRewardedCreativeAdapter.this.onAdClicked();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                AdLog.d(LOG_TAG, "onAdDismissedFullScreenContent");

                                // Clearing the ad first keeps a dismissed ad from being shown
                                // again; the delegate then gets the close request before the
                                // closed notice.
                                mRewardedAd = null;
                                if (mDelegate != null) {
                                    mDelegate.onCreativeAdapterRequestClose(AdMobRewardedCreativeAdapter.this);
                                    mDelegate.onDirectAdClosed(AdMobRewardedCreativeAdapter.this);
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                AdLog.e(LOG_TAG, "onAdFailedToShowFullScreenContent");

                                if (mDelegate != null) {
                                    // A failed show leaves mRewardedAd set, so showDirectAd can be
                                    // called again.
                                    mDelegate.onFailedToDisplayDirectAd(
                                            AdMobRewardedCreativeAdapter.this, createAdLifeCycleCallbackDetailsFromAdMobObjects(adError));
                                }
                            }

                            @Override
                            public void onAdImpression() {
                                // The impression is only logged; nothing is reported from here.
                                AdLog.d(LOG_TAG, "onAdImpression");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                AdLog.d(LOG_TAG, "onAdShowedFullScreenContent");

                                if (mDelegate != null) {
                                    mDelegate.onDisplayedDirectAd(AdMobRewardedCreativeAdapter.this);
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void showAd(AdContainer container) {
        // no-op (use showDirectAd)
    }

    @Override
    public void showDirectAd(String customData) {
        String adUnitId = mContent.getVic();
        AdLog.d(LOG_TAG, "showDirectAd: adUnitId="+adUnitId);

        if (mRewardedAd != null) {
            ServerSideVerificationOptions options = createSSVOptions(customData);
            // Only the lengths are reported, with 0 when a value is null; for example a user id of
            // "p123" reports 4.
            mReportService.reportSSVOptions(getNetworkRequestID(),
                    options.getUserId() == null ? 0 : options.getUserId().length(),
                    options.getCustomData() != null ? options.getCustomData().length() : 0);

            // The options are set before show so that they apply to this showing.
            mRewardedAd.setServerSideVerificationOptions(options);

            mRewardedAd.show((Activity) mContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    if (mDelegate != null) {
                        // The reward is passed on as a bare credit; the RewardItem's amount and
                        // type are not forwarded.
                        mDelegate.onIncentivizedAdCredit();
                    }
                }
            });
        } else {
            // When the ad is not loaded, the call is logged and nothing is shown.
            AdLog.d(LOG_TAG, "The rewarded ad wasn't ready yet.");
        }
    }
}
