/*
 * Loads and shows a Google Ad Manager interstitial as a creative adapter. loadAd stores the
 * context, then hands off to fetchPrebidDemandAndLoadAd when the APS bidder is enabled, or builds
 * a keyword-free request itself; loadAdForBidding supplies a keyword request instead. Both paths
 * end in load, whose asynchronous callback stores the loaded ad and attaches a paid-event listener
 * and full-screen callbacks that forward to the CreativeAdapterDelegate. showDirectAd displays the
 * stored ad. The reference is cleared on load failure, dismissal, failure to show and destroy, so
 * a non-null value means an ad is ready.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.prebid.PrebidConfiguration;
import com.meldelix.sdk.mobileads.prebid.PrebidConstants;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Locale;
import java.util.Map;

/**
 * The creative adapter for Google Ad Manager interstitial ad.
 */
public class GAMInterstitialCreativeAdapter extends BaseGAMCreativeAdapter {
    private static final String LOG_TAG = "GAMInterstitialCreativeAdapter";

    /**
     * Set by loadAd and used both for loading and, cast to Activity, for showing.
     */
    private Context mContext;
    private GAMPrebiddingController mBiddingController;
    /**
     * Non-null only between onAdLoaded and the ad being consumed or dropped; the network getters
     * and showDirectAd depend on this.
     */
    private AdManagerInterstitialAd mAdManagerInterstitialAd;
    private AdManagerAdRequest mGAMRequest;

    /**
     * Constructor of GAMInterstitialCreativeAdapter.
     * @param ad Ad object.
     * @param delegate Ad channel adapter delegate.
     * @param reportService Report service.
     */
    GAMInterstitialCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService) {
        super(ad, delegate, reportService);
    }

    /**
     * Only drops the reference; the interstitial object receives no destroy call.
     */
    private void initializeGAMInterstitial() {
        AdLog.d(LOG_TAG, "initializeGAMInterstitial");
        if (mAdManagerInterstitialAd != null) {
            mAdManagerInterstitialAd = null;
        }
    }

    private void internalLoadAd() {
        AdLog.d(LOG_TAG, "internalLoadAd");
        initializeGAMInterstitial();

        // Keyword-free request; load reads mGAMRequest, so it must be assigned first.
        mGAMRequest = createGAMRequest(null /** without prebidding map */);
        load();
    }

    private void load() {
        // Static asynchronous load that reads mContext, the ad unit from mContent and mGAMRequest
        // at call time; results arrive only through this callback.
        AdManagerInterstitialAd.load(mContext, mContent.getVic(), mGAMRequest,
                new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError e) {
                        // Formats the domain, numeric code and message into one line, which is
                        // both logged and sent to the delegate.
                        String errorMessageString = String.format(
                                Locale.getDefault(), "domain: %s, code: %d, message: %s",
                                e.getDomain(), e.getCode(), e.getMessage());
                        AdLog.e(LOG_TAG, "onAdFailedToLoad, error = " + errorMessageString);
                        // Clearing the reference makes showDirectAd report the ad as not ready.
                        mAdManagerInterstitialAd = null;

                        if (mDelegate != null) {
                            mDelegate.onFailedToLoadAd(GAMInterstitialCreativeAdapter.this,
                                    errorMessageString, createAdLifeCycleCallbackDetailsFromGAMObjects(e));
                        }
                    }

                    @Override
                    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                        // Stored before the listeners are set, so the paid listener and the
                        // getters can see it.
                        mAdManagerInterstitialAd = interstitialAd;
                        // A failure to attach the paid listener is only logged, so the load is
                        // still reported below.
                        try {
                            // Retrieve ILRD info upon the GAM ad loading successfully.
                            mAdManagerInterstitialAd.setOnPaidEventListener(mRevenueData -> {
                                // Stored in the base class field; destroyAd clears it only when an
                                // ad is held.
                                GAMInterstitialCreativeAdapter.super.mRevenueData = mRevenueData;
                                AdLog.i(LOG_TAG, String.format(
                                        Locale.getDefault(),
                                        "Paid event of value %d microcents in currency %s of precision %s%n "
                                                + "occurred for ad unit %s from ad network %s.",
                                        mRevenueData.getValueMicros(),
                                        mRevenueData.getCurrencyCode(),
                                        mRevenueData.getPrecisionType(),
                                        mAdManagerInterstitialAd.getAdUnitId(),
                                        mAdManagerInterstitialAd.getResponseInfo().getMediationAdapterClassName()));

                                if (mDelegate != null && mAd != null) {
                                    mDelegate.onReceivedIlrd(mAd.getImpressionId());
                                }
                            });
                        } catch (Throwable t) {
                            AdLog.e(LOG_TAG, "Failed to invoke setOnPaidEventListener, e=" + t.getMessage());
                        }

                        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                GAMInterstitialCreativeAdapter.this.onAdClicked();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                AdLog.d(LOG_TAG, "onAdDismissedFullScreenContent");
                                // The ad is single-use, so it is dropped after dismissal and a new
                                // load is needed before the next show.
                                mAdManagerInterstitialAd = null;
                                if (mDelegate != null) {
                                    mDelegate.onDirectAdClosed(GAMInterstitialCreativeAdapter.this);
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                AdLog.e(LOG_TAG, "onAdFailedToShowFullScreenContent, error code = " + adError.getCode());
                                // Also dropped on a failed show, so the same ad is not retried.
                                mAdManagerInterstitialAd = null;
                                if (mDelegate != null) {
                                    mDelegate.onFailedToDisplayDirectAd(GAMInterstitialCreativeAdapter.this,
                                            createAdLifeCycleCallbackDetailsFromGAMObjects(adError));
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                AdLog.d(LOG_TAG, "onAdShowedFullScreenContent");
                                if (mDelegate != null) {
                                    mDelegate.onDisplayedDirectAd(GAMInterstitialCreativeAdapter.this);
                                }
                            }
                        };

                        // Attached before onLoadedAd is reported, so a show triggered right away
                        // still gets these callbacks.
                        mAdManagerInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);

                        AdLog.d(LOG_TAG, "onAdLoaded");
                        if (mDelegate != null) {
                            mDelegate.onLoadedAd(GAMInterstitialCreativeAdapter.this, null);
                        }
                    }
                });
    }

    // (start)Methods of the CreativeAdapter

    /** {@inheritDoc} */
    @Override
    public void initializeAd() {
        initializeGAMInterstitial();
    }

    /** {@inheritDoc} */
    @Override
    public void loadAd(Context context) {
        AdLog.d(LOG_TAG, "loadAd");
        mContext = context;

        if (PrebidConfiguration.getInstance().isBidderEnabled(PrebidConstants.BidderType.APS)) {
            fetchPrebidDemandAndLoadAd(mContext);
        } else {
            internalLoadAd();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void showAd(AdContainer adContainer) {
        // Note: it does nothing for full screen such as interstitial and rewarded ad.
    }

    /** {@inheritDoc} */
    @Override
    public void showDirectAd(String impressionId) {
        AdLog.d(LOG_TAG, "showDirectAd");
        if (mAdManagerInterstitialAd != null) {
            // The context given to loadAd must be an Activity, or this cast throws
            // ClassCastException.
            mAdManagerInterstitialAd.show((Activity)mContext);
        } else {
            // Nothing is shown and no delegate callback is sent when no loaded ad is held.
            AdLog.d(LOG_TAG, "The interstitial ad wasn't ready yet.");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void destroyAd() {
        if (mAdManagerInterstitialAd != null) {
            // Revenue data is cleared only when an ad was held.
            mAdManagerInterstitialAd = null;

            mRevenueData = null;
        }

        // Base cleanup runs in every case.
        super.destroyAd();
    }
    // (end)Methods of the CreativeAdapter

    // (start)Methods of the creative adapter to support callback of AdLifeCycle

    /** {@inheritDoc} */
    @Override
    public String getAdSlotName() {
        return mAd.getAdSlotName();
    }

    /** {@inheritDoc} */
    @Override
    public String getImpressionId() {
        return mAd.getImpressionId();
    }

    /** {@inheritDoc} */
    @Override
    public long getLineItemId() {
        return mAd.getLineItemId();
    }

    /** {@inheritDoc} */
    @Override
    public String getNetworkName() {
        if (mAdManagerInterstitialAd != null) {
            // Null before a load completes and after the ad was dismissed, failed or destroyed.
            return super.getNetworkType(mAdManagerInterstitialAd.getResponseInfo().getMediationAdapterClassName());
        } else {
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getNetworkRequestID() {
        if (mAdManagerInterstitialAd != null) {
            return mAdManagerInterstitialAd.getResponseInfo().getResponseId();
        } else {
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getNetworkType() {
        if (mAdManagerInterstitialAd != null) {
            // Appends ":I12" to the base network type, so a base type T becomes "T:I12".
            return super.getNetworkType(mAdManagerInterstitialAd.getResponseInfo().getMediationAdapterClassName()) + ":I12";
        } else {
            return null;
        }
    }

    @Override
    public AdReportService getReportService() {
        return mReportService;
    }

    // (end)Methods of the creative adapter to support callback of AdLifeCycle

    @Override
    public void loadAdForBidding(Map<String, String> keywords) {
        // Only the delegate is checked, because load creates the ad object itself.
        if (mDelegate == null) {
            AdLog.e(LOG_TAG, "loadAdForConcurrentBidding, mDelegate is null");
            return;
        }

        // Replaces the stored request with one carrying the bidder keywords before the
        // asynchronous load.
        mGAMRequest = createGAMRequest(keywords);
        load();
    }
}
