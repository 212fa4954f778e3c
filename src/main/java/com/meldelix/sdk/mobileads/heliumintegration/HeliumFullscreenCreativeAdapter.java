/*
 * Adapts a Chartboost Mediation (Helium) fullscreen ad, either interstitial or rewarded depending
 * on the constructor flag, to the SDK's creative-adapter contract. loadAd resets state and builds
 * a load request for the placement. It registers two listeners: the load listener stores the
 * returned ad and reports load success or failure to the delegate, and the ad listener forwards
 * clicks, rewards and closes. showDirectAd then displays the stored ad, and its show listener
 * reports whether display worked, while showAd does nothing. The stored ad is shared by all these
 * callbacks and is invalidated on close, on show failure, at the start of the next load and in
 * destroyAd.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.ad.ChartboostMediationAdLoadRequest;
import com.chartboost.heliumsdk.ad.ChartboostMediationAdShowResult;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAd;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdListener;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdLoadListener;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdLoadResult;
import com.chartboost.heliumsdk.ad.ChartboostMediationFullscreenAdShowListener;
import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.chartboost.heliumsdk.domain.ChartboostMediationError;
import com.chartboost.heliumsdk.domain.Keywords;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;

import org.json.JSONObject;

public class HeliumFullscreenCreativeAdapter extends BaseHeliumCreativeAdapter {

    private static final String LOG_TAG = HeliumFullscreenCreativeAdapter.class.getSimpleName();

    /**
     * Last ad delivered by a successful load, set to null on a load error, and read by
     * showDirectAd, the close callback and destroyAd.
     */
    private ChartboostMediationFullscreenAd mFullscreenAd;
    /**
     * Fixed at construction; when true the adapter attaches custom data before showing, asks the
     * delegate to close it on ad close, and reports ":RWD" instead of ":I12".
     */
    private final boolean mIsRewarded;

    HeliumFullscreenCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService adReportService,
                                    AdConfiguration adConfiguration, boolean isRewarded) {
        super(ad, delegate, adReportService, adConfiguration);
        mIsRewarded = isRewarded;
    }

    @Override
    public void loadAd(final Context context) {
        // With no delegate no result could be reported, so no request is made at all.
        if (mDelegate == null) {
            return;
        }

        // Invalidates any ad left from a previous load and stores the context that showDirectAd
        // later uses for showing.
        initLoadAd(context, mFullscreenAd);

        // Create a load request
        ChartboostMediationAdLoadRequest adRequest = new ChartboostMediationAdLoadRequest(mPlacementName, new Keywords());
        // The request starts with an empty Keywords object, which setKeywords fills in place
        // through the getter.
        setKeywords(adRequest.getKeywords());

        // Create the ad listener
        ChartboostMediationFullscreenAdListener adListener = new ChartboostMediationFullscreenAdListener() {
            @Override
            public void onAdImpressionRecorded(@NonNull ChartboostMediationFullscreenAd chartboostMediationFullscreenAd) {
                logDebug(LOG_TAG, "Ad recorded impression for placement: " + mPlacementName);
            }

            @Override
            public void onAdClicked(@NonNull ChartboostMediationFullscreenAd chartboostMediationFullscreenAd) {
                onAdClick(mPlacementName);
            }

            @Override
            public void onAdRewarded(@NonNull ChartboostMediationFullscreenAd chartboostMediationFullscreenAd) {
                logDebug(LOG_TAG, "Ad rewarded user for placement: " + mPlacementName);

                if (mDelegate != null) {
                    mDelegate.onIncentivizedAdCredit();
                }
            }

            @Override
            public void onAdExpired(@NonNull ChartboostMediationFullscreenAd chartboostMediationFullscreenAd) {
                logDebug(LOG_TAG, "Ad expired for placement: " + mPlacementName);
            }

            @Override
            public void onAdClosed(@NonNull ChartboostMediationFullscreenAd chartboostMediationFullscreenAd, @Nullable ChartboostMediationAdException e) {
                // The error only changes the log level; the delegate is notified the same way in
                // both cases.
                if (e != null) {
                    logError(LOG_TAG, "Ad closed with error for placement: " + mPlacementName + ". " + heliumErrorToString(e));
                } else {
                    logDebug(LOG_TAG, "Ad closed for placement: " + mPlacementName);
                }

                if (mDelegate != null) {
                    // For rewarded ads the close request goes to the delegate before the general
                    // closed notification, so both arrive in that order.
                    if (mIsRewarded) {
                        mDelegate.onCreativeAdapterRequestClose(HeliumFullscreenCreativeAdapter.this);
                    }

                    mDelegate.onDirectAdClosed(HeliumFullscreenCreativeAdapter.this);
                }

                // Destroy the displayed ad.
                destroyHeliumAd(mFullscreenAd);
            }
        };

        // Create the load listener
        ChartboostMediationFullscreenAdLoadListener loadListener = new ChartboostMediationFullscreenAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull ChartboostMediationFullscreenAdLoadResult chartboostMediationFullscreenAdLoadResult) {
                // A non-null error alone decides failure, and any ad in the result is then
                // ignored.
                ChartboostMediationError error = chartboostMediationFullscreenAdLoadResult.getError();

                if (error != null) {
                    // Clearing the field makes a later showDirectAd log "Wasn't ready yet" instead
                    // of showing a failed load.
                    mFullscreenAd = null;
                    String errorString = heliumErrorToString(error);
                    logError(LOG_TAG, "Ad load failed for placement: " + mPlacementName + ". " + errorString);
                    if (mDelegate != null) {
                        mDelegate.onFailedToLoadAd(HeliumFullscreenCreativeAdapter.this, errorString);
                    }
                } else {
                    String requestId = chartboostMediationFullscreenAdLoadResult.getLoadId();
                    ChartboostMediationFullscreenAd ad = chartboostMediationFullscreenAdLoadResult.getAd();
                    if (ad != null) {
                        mFullscreenAd = ad;
                        // The load id and winning bid are kept together with the ad, so they
                        // describe the same auction.
                        setRequestIdAndWinningBidInfo(requestId, ad.getWinningBidInfo());
                        logDebug(LOG_TAG, "Ad loaded for placement: " + mPlacementName
                                + ", with loadId: " + requestId
                                + ", and winningBidInfo: " + ad.getWinningBidInfo());
                    }

                    // The delegate hears of a load whenever no error is present, whether or not an
                    // ad object came back.
                    if (mDelegate != null) {
                        mDelegate.onLoadedAd(HeliumFullscreenCreativeAdapter.this);
                    }
                }
            }
        };

        // Load an ad.
        HeliumSdk.loadFullscreenAdFromJava(context, adRequest, adListener, loadListener);
    }

    @Override
    public void showAd(AdContainer adContainer) {
        // No-op.
    }

    @Override
    public void destroyAd() {
        logDebug(LOG_TAG, "destroyAd");
        // The SDK ad is invalidated before the base class performs its own cleanup.
        destroyHeliumAd(mFullscreenAd);
        super.destroyAd();
    }

    @Override
    public void showDirectAd(String placementName) {
        logDebug(LOG_TAG, "showDirectAd");

        if (mFullscreenAd != null) {
            // Custom data is built from the placementName argument, which can differ from the
            // mPlacementName used in logs.
            if (mIsRewarded) {
                // Custom data is attached before the ad is shown.
                mFullscreenAd.setCustomData(createCustomData(placementName));
            }

            ChartboostMediationFullscreenAdShowListener showListener = new ChartboostMediationFullscreenAdShowListener() {
                @Override
                public void onAdShown(@NonNull ChartboostMediationAdShowResult result) {
                    ChartboostMediationError error = result.getError();
                    if (error != null) {
                        logError(LOG_TAG, "Ad show failed for placement: " + mPlacementName + ". " + heliumErrorToString(error));
                        if (mDelegate != null) {
                            mDelegate.onFailedToDisplayDirectAd(HeliumFullscreenCreativeAdapter.this);
                        }
                    } else {
                        logDebug(LOG_TAG, "Ad shown for placement: " + mPlacementName);
                        if (mDelegate != null) {
                            mDelegate.onDisplayedDirectAd(HeliumFullscreenCreativeAdapter.this);
                        }
                    }

                    // Destroy the ad if it failed to show; a shown ad is destroyed when closed.
                    if (error != null) {
                        destroyHeliumAd(mFullscreenAd);
                    }
                }
            };

            // Uses the context stored by initLoadAd, so a load must have run before a show.
            mFullscreenAd.showFullscreenAdFromJava(mContext, showListener);
        } else {
            logDebug(LOG_TAG, "Wasn't ready yet");
        }
    }

    @Override
    protected String getReportingAdType() {
        // Suffix used by the base class reporting to tell rewarded ads from interstitials.
        return mIsRewarded ? ":RWD" : ":I12";
    }

    @Override
    protected void addCreativeId(JSONObject customData) throws Exception {
        customData.put("creativeId", getCreativeId());
    }

    @Override
    protected void addAdUnitId(JSONObject customData) throws Exception {
        // The ad unit id reported in custom data is the placement name.
        customData.put("adUnitId", getPlacementName());
    }

    /**
     * Order matters: the old ad is invalidated first, then context and placement are stored, and
     * only then does subscribeIlrd run, so the placement is set before subscribing.
     */
    protected void initLoadAd(final Context context, ChartboostMediationFullscreenAd fullscreenAd) {
        destroyHeliumAd(fullscreenAd);
        mContext = context;
        mPlacementName = getPlacementName();
        // Subscribe ILRD
        subscribeIlrd();
        logDebug(LOG_TAG, "initLoadAd");
    }

    /**
     * Accepts null so callers can pass the field unchecked; invalidate() releases the SDK ad but
     * the field itself is not cleared here.
     */
    private void destroyHeliumAd(ChartboostMediationFullscreenAd fullscreenAd) {
        if (fullscreenAd != null) {
            logDebug(LOG_TAG, "Destroyed an existing Helium fullscreen ad", fullscreenAd);
            fullscreenAd.invalidate();
        }
    }
}
