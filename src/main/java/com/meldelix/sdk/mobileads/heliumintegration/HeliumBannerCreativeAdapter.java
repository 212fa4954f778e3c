/*
 * Loads and shows Chartboost Mediation banner ads for one placement, on top of the base Helium
 * adapter's reporting. The constructor fixes the placement name and the requested banner size;
 * loadAd(Context) creates the banner view once, attaches a fresh listener, subscribes to ILRD,
 * optionally clears the previous ad, then starts the load. The sized onAdCached callback either
 * records the loaded size and winning bid info and reports success to the delegate, or clears the
 * size and reports failure. showAd hands the banner view to the container, onReusedAd clears it
 * and loads again, and destroyAd releases it.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import com.chartboost.heliumsdk.ad.HeliumBannerAd;
import com.chartboost.heliumsdk.ad.HeliumBannerAdListener;
import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.BannerAdSizes;

import java.util.Map;

public class HeliumBannerCreativeAdapter extends BaseHeliumCreativeAdapter {
    private static final String LOG_TAG = HeliumBannerCreativeAdapter.class.getSimpleName();
    /**
     * Fixed at construction, so every load and reload of this adapter asks for the same size.
     */
    private final HeliumBannerAd.HeliumBannerSize mRequestedBannerSize;
    private HeliumBannerAd mBannerAd;
    /**
     * Set only by a successful cache callback and reset to null on failure, so getBannerAdSize
     * never reports a size from an earlier successful load after a failed one.
     */
    private Size loadedBannerSize;

    HeliumBannerCreativeAdapter(LineItem ad,
                                CreativeAdapterDelegate delegate,
                                AdReportService reportingService,
                                AdConfiguration config,
                                int requestedWidth,
                                int requestedHeight) {
        super(ad, delegate, reportingService, config);
        mPlacementName = getPlacementName();
        mRequestedBannerSize = getRequestedBannerAdSize(requestedWidth, requestedHeight);
    }

    /**
     * With this override, setIlrdInfo in the base class stores each ILRD update and notifies the
     * delegate without ending the subscription.
     */
    @Override
    protected void unsubscribeIlrd() {
        // Intentionally empty: banner ads stay subscribed to ILRD.
    }

    @Override
    public void loadAd(Context context) {
        // Without a delegate nothing is created, subscribed or loaded.
        if (mDelegate == null) return;
        if (mBannerAd == null) {
            // The banner view is created once and kept across loads; only the listener is replaced
            // on each call.
            mBannerAd = new HeliumBannerAd(context);
        }

        mBannerAd.setHeliumBannerAdListener(createHeliumBannerAdListener());
        subscribeIlrd();

        // If the feature is toggled, clear the existing ad before trying to load.
        destroyHeliumBannerBeforeLoadingIfFeatureToggled();

        loadAd();
    }

    @Override
    public void showAd(AdContainer container) {
        // The container is stored even when there is no banner to show.
        mContainer = container;
        if (mBannerAd != null) {
            logDebug(LOG_TAG, "showAd", mBannerAd);
            mContainer.showAd(mBannerAd);
        } else {
            logDebug(LOG_TAG, "showAd: no banner ad");
        }
    }

    @Override
    public void onReusedAd(LineItem ad) {
        logDebug(LOG_TAG, "onReusedAd");

        // A reused ad is cleared and loaded again.
        if (mBannerAd != null) {
            mBannerAd.clearAd();
            // Reloads with the same placement name and requested size.
            loadAd();
        }
    }

    @Override
    public void destroyAd() {
        AdLog.d(LOG_TAG, "destroyAd");

        if (mBannerAd != null) {
            mBannerAd.destroy();
            // Nulling the field makes the private loadAd a no-op, and the next loadAd(Context)
            // creates a new banner view.
            mBannerAd = null;
        }

        super.destroyAd();
    }

    @Override
    public Long getBannerAdSize() {
        // Null before the first successful load or after a failed one.
        if (loadedBannerSize == null) return null;
        return BannerAdSizes.convertAdSizeToLong(loadedBannerSize.getWidth(),
                loadedBannerSize.getHeight());
    }

    private void destroyHeliumBannerBeforeLoadingIfFeatureToggled() {
        // When the toggle is set the current ad is kept and only logged; otherwise an existing
        // banner is cleared before the new load starts.
        if (MeldelixAdsManager.isDestroyHeliumBannersBeforeLoadDisabled()) {
            logDebug(LOG_TAG, "Helium banner was not destroyed (cleared) before loading", mBannerAd);
        } 
        else if (mBannerAd != null) {
            logDebug(LOG_TAG, "Helium banner was destroyed (cleared) before loading", mBannerAd);
            mBannerAd.clearAd();
        }
    }

    private HeliumBannerAdListener createHeliumBannerAdListener() {
        return new HeliumBannerAdListener() {
            @Override
            public void onAdCached(String placementName,
                                   String loadId,
                                   Map<String, String> winningBidInfo,
                                   ChartboostMediationAdException error,
                                   Size bannerSize) {
                if (error != null) {
                    String errorString = heliumErrorToString(error);
                    logError(LOG_TAG, "Ad cache failed for placement: " + placementName + ". " + errorString);
                    // Make sure we don't report the wrong size of the ad.
                    loadedBannerSize = null;
                    if (mDelegate != null) mDelegate.onFailedToLoadAd(HeliumBannerCreativeAdapter.this, errorString);
                } else {
                    logDebug(LOG_TAG, "Ad cached for placement: " + placementName + ", with loadId " + loadId + ", and winningBidInfo " + winningBidInfo);
                    // The size reported by the SDK for this load, which can differ from the
                    // requested size.
                    loadedBannerSize = bannerSize;
                    // Stored before onLoadedAd so the delegate already sees the auction data and
                    // network type.
                    setRequestIdAndWinningBidInfo(loadId, winningBidInfo);
                    if (mDelegate != null) mDelegate.onLoadedAd(HeliumBannerCreativeAdapter.this);
                }
            }

            @Override
            public void onAdCached(String placementName,
                                   String loadId,
                                   Map<String, String> winningBidInfo,
                                   ChartboostMediationAdException error) {
            }

            @Override
            public void onAdViewAdded(String placementName, View view) {
            }

            @Override
            public void onAdClicked(String placementName) {
                onAdClick(placementName);
            }

            @Override
            public void onAdImpressionRecorded(String placementName) {
                logDebug(LOG_TAG, "Ad impression recorded for placement: " + placementName);
                // Impressions are reported through the banner expand details call, with the
                // request id and network type from the last cached load.
                mReportService.reportBannerExpandDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
            }
        };
    }

    private HeliumBannerAd.HeliumBannerSize getRequestedBannerAdSize(int adContainerWidth, int adContainerHeight) {
        // When the feature is enabled the container's exact dimensions are passed through;
        // otherwise they are mapped to one of three fixed sizes.
        if (MeldelixAdsManager.isHeliumSuperBannerEnabled()) {
            return HeliumBannerAd.HeliumBannerSize.bannerSize(adContainerWidth, adContainerHeight);
        }

        return mapAdWidthAndHeightToHeliumBannerAdSize(adContainerWidth, adContainerHeight);
    }

    private HeliumBannerAd.HeliumBannerSize mapAdWidthAndHeightToHeliumBannerAdSize(int adWidth, int adHeight) {
        // Both dimensions must match exactly; any other pair, such as a leaderboard width with
        // another height, falls through to STANDARD.
        boolean isLeaderBoard = adWidth == BannerAdSizes.LEADERBOARD_WIDTH && adHeight == BannerAdSizes.LEADERBOARD_HEIGHT;
        boolean isMediumSize = adWidth == BannerAdSizes.MEDIUM_WIDTH && adHeight == BannerAdSizes.MEDIUM_HEIGHT;

        if (isLeaderBoard) {
            return HeliumBannerAd.HeliumBannerSize.LEADERBOARD;
        } else if (isMediumSize) {
            return HeliumBannerAd.HeliumBannerSize.MEDIUM;
        } else {
            return HeliumBannerAd.HeliumBannerSize.STANDARD;
        }
    }

    private void loadAd() {
        if (mBannerAd == null) return;
        logDebug(LOG_TAG, "loadAd", mBannerAd);

        // Adaptive sizes get wrap-content layout params so the view can take the size of the ad
        // that is served.
        if (mRequestedBannerSize.isAdaptive()) {
            mBannerAd.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Keywords are filled in before load so the targeting params go with this request.
        setKeywords(mBannerAd.getKeywords());
        mBannerAd.load(mPlacementName, mRequestedBannerSize);
    }
}
