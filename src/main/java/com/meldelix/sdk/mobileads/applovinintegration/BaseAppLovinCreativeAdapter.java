/*
 * Serves as the shared base for AppLovin MAX creative adapters: it copies each MaxAd's network,
 * placement, creative, revenue and latency into fields that the reporting getters return.
 * Subclasses call fetchPrebidDemandAndLoadAd once their ad and parameters are ready; the prebid
 * result is recorded in mDidLoadWithPrebid and mPrebidStartTime, which onAdLoaded later uses for
 * the prebid report. MAX errors and waterfalls are turned into AdLifeCycleCallbackDetails for
 * delegate callbacks. Subclasses supply the parameter setters, and setLocalExtraParameters drives
 * them with targeting and PPID values. Revenue callbacks land in onAdRevenuePaid, which refreshes
 * the same shared fields.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.AppLovinMediator;
import com.meldelix.sdk.mobileads.AuctionReportContext;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.BidfloorEosParametersConfiguration;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.NetworkResponse;
import com.meldelix.sdk.mobileads.applovinintegration.prebid.AppLovinPrebiddingController;
import com.meldelix.sdk.mobileads.applovinintegration.prebid.context.AppLovinBaseDemandPartnerContext;
import com.meldelix.sdk.mobileads.applovinintegration.utils.StringUtils;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.ppid.PPIDManager;
import com.meldelix.sdk.mobileads.prebid.PrebidConstants;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

public abstract class BaseAppLovinCreativeAdapter extends BaseCreativeAdapter implements MaxAdRevenueListener {
    private static final String LOG_TAG = BaseAppLovinCreativeAdapter.class.getSimpleName();

    private static final String AD_NETWORK_TYPE_APPLOVIN = "AppLovin";
    private static final String MAX_NETWORK_NAME_AMAZON_AD_MARKETPLACE = "Amazon Ad Marketplace";
    /**
     * These two MAX network names are the only ones that prebidNetworkName maps to a prebid
     * bidder.
     */
    private static final String MAX_NETWORK_NAME_RAD = "PrebidCustomNetwork";

    protected static final String ADAPTIVE_BANNER_WIDTH = "adaptive_banner_width";
    protected static final String APPLOVIN_PREFIX = "A";
    protected static final String CUSTOM_TARGETING_KEY = "custom_targeting";
    protected static final String ENABLE_ADAPTIVE_BANNER_NAME = "adaptive_banner";
    protected static final String GOOGLE_PPID_KEY = "ppid";
    /**
     * Subclasses compare reservebid load error codes against this value to tell the delegate
     * whether the failure was a no-fill.
     */
    protected static final int MAX_ERROR_CODE_NO_FILL = 204;

    protected String mNetworkName;
    private String mNetworkCreativeId;
    private String mNetworkLineItemId;
    private String mNetworkLineItemName;
    private String mNetworkRequestId;

    /**
     * Holds the revenue of whichever MaxAd updated the details most recently, which can be a
     * click, display or revenue callback as well as a load.
     */
    protected double mRevenue;
    private String mRevenuePrecision;

    private String mNetworkPlacement;

    private long mRequestLatencyMillis;

    private String mAuctionId;
    private String mPlacement;
    private Double mPrice;

    protected String mAdUnitId;


    protected final AppLovinBidFloorParameters mBidFloorParameters;

    /**
     * Tracks whether the last prebid request yielded at least one result.
     */
    protected boolean mDidLoadWithPrebid;

    /**
     * The time in milliseconds that the Prebid request began sending. Used for latency reporting.
     */
    protected long mPrebidStartTime;

    /**
     * The revenue associated with the loaded ad.
     */
    protected double mLoadedAdRevenue;

    /**
     * Context shared between base, intermediary, and concrete adapters.
     */
    protected Context mContext;

    BaseAppLovinCreativeAdapter(LineItem lineItem,
                                CreativeAdapterDelegate delegate,
                                AdReportService adReportService,
                                AdConfiguration adConfig,
                                AppLovinBidFloorParameters bidFloorParameters) {
        super(lineItem, delegate, adReportService, null, adConfig);
        // The field is assigned before setPrescribedBidFloor, which receives this adapter; the
        // prescribed floor is applied only when the EOS configuration enables AppLovin.
        mBidFloorParameters = bidFloorParameters;
        if (BidfloorEosParametersConfiguration.getInstance().isAppLovinEnabled()) {
            mBidFloorParameters.setPrescribedBidFloor(this);
        }
    }

    /**
     * Maps a {@link MaxAd} network name into an appropriate description.
     */
    @Nullable
    private String prebidNetworkName(final MaxAd maxAd) {
        // Any other network name gives null, and onAdLoaded then skips the prebid report.
        switch (maxAd.getNetworkName()) {
            case MAX_NETWORK_NAME_RAD:
                return PrebidConstants.BidderType.RAD.getNetworkName();
            case MAX_NETWORK_NAME_AMAZON_AD_MARKETPLACE:
                return PrebidConstants.BidderType.APS.getNetworkName();
            default:
                return null;
        }
    }

    @VisibleForTesting
    protected static String replaceKeyIfNecessary(String key) {
        // Only the exact key jC7Fp is renamed; every other key passes through unchanged. This lets
        // resolveBidFloorForReporting find the value under BidFloor.
        if (key.equals("jC7Fp")) {
            return "BidFloor";
        }
        return key;
    }

    // region BaseCreativeAdapter
    @Override
    public void addTargetingKeyword(String key, String value) {
        super.addTargetingKeyword(replaceKeyIfNecessary(key), value);
    }

    @Override
    public void clearRevenueData() {
        // Revenue data is updated automatically. This is a no-op.
    }

    protected AdLifeCycleCallbackDetails createAdLifeCycleCallbackDetailsFromAppLovinObjects(@Nullable final MaxAd maxAd, @Nullable final MaxError error) {
        AdLifeCycleCallbackDetails adLifeCycleCallbackDetails;
        MaxAdWaterfallInfo waterfall = null;
        // An error takes precedence: its code becomes a string (for example, 204 becomes "204"),
        // and its message, latency and waterfall are used even when an ad is also passed.
        if (error != null) {
            adLifeCycleCallbackDetails = new AdLifeCycleCallbackDetails(String.valueOf(error.getCode()), error.getMessage(), error.getRequestLatencyMillis());
            waterfall = error.getWaterfall();
        } else {
            // Without an error, the details carry a null code and message with zero latency, and
            // the waterfall comes from the ad if one is given.
            adLifeCycleCallbackDetails = new AdLifeCycleCallbackDetails(null, null, 0);
            if (maxAd != null) {
                waterfall = maxAd.getWaterfall();
            }
        }

        if (waterfall != null) {
            for (MaxNetworkResponseInfo networkResponse : waterfall.getNetworkResponses()) {
                if (networkResponse == null) {
                    continue;
                }

                // Each entry is guarded on its own, so one failing response is logged and the
                // remaining ones are still added.
                try {
                    String adapterClass = networkResponse.getMediatedNetwork() != null ? networkResponse.getMediatedNetwork().getName() : null;
                    // Responses with no mediated network name are logged and left out of the list.
                    if (TextUtils.isEmpty(adapterClass)) {
                        AdLog.w(LOG_TAG, String.format("MaxNetworkResponseInfo has no network: %s", networkResponse.toString()));
                        continue;
                    }

                    String extras = networkResponse.getAdLoadState() != null ? networkResponse.getAdLoadState().toString() : null;
                    String credentials = networkResponse.getCredentials() != null ? networkResponse.getCredentials().toString() : null;
                    long latencyMillis = networkResponse.getLatencyMillis();
                    String error2 = networkResponse.getError() != null ? networkResponse.getError().getMessage() : null;
                    adLifeCycleCallbackDetails.addNetworkResponse(new NetworkResponse(adapterClass, extras, credentials, latencyMillis, error2));

                } catch (Exception e) {
                    String logMessage = String.format("Failed to add MAX network response info to network response list: %s Exception %s",
                            networkResponse.toString(),
                            e);

                    AdLog.w(LOG_TAG, logMessage);
                }
            }
        }
        return adLifeCycleCallbackDetails;
    }

    @Override
    public void doExplicitClick() {
        // Not in use
        if (AdLog.isEnabled()) {
            logDebug(LOG_TAG, "Explicit click not supported by AppLovin creative adapters");
        }
    }

    /**
     * Kick off prebid flow, then load an ad.
     *
     * @param demandPartnerContext context parameterizing this load operation.
     * @param <T>                  The ad type that the given {@code AppLovinBaseDemandPartnerContext} describes.
     */
    protected <T> void fetchPrebidDemandAndLoadAd(AppLovinBaseDemandPartnerContext<T> demandPartnerContext) {
        // The start time is taken before the request, and onAdLoaded measures prebid latency from
        // it.
        mPrebidStartTime = System.currentTimeMillis();
        mPrebidContext.fetchDemandWithController(new AppLovinPrebiddingController<>(demandPartnerContext), (prebidObject, prebidError) -> {
            // mDidLoadWithPrebid is overwritten on every prebid callback, so it reflects only the
            // most recent request.
            mDidLoadWithPrebid = prebidObject.hasResults();
            AdLog.d(LOG_TAG, "Prebidding yielded " + (mDidLoadWithPrebid ? "at least one result" : "no results"));

            if (prebidError != null) {
                AdLog.d(LOG_TAG, "Error occurred when prebidding: " + prebidError.getErrorMessage());
            }

            // The load goes ahead whether or not prebidding returned results or an error; an error
            // is only logged.
            demandPartnerContext.getMediatedAdAdapter().loadAd();
        });
    }

    @Nullable
    @Override
    public String getAdGroupId() {
        // Both the ad group id and the network line item id come from the MAX ad unit, and both
        // names come from the network placement.
        return mAdUnitId;
    }

    @Nullable
    @Override
    public String getAdGroupName() {
        return mNetworkPlacement;
    }

    protected AppLovinBidFloorParameters getAppLovinBidFloorParameters() {
        return mBidFloorParameters;
    }

    @Nullable
    @Override
    public String getCountry() {
        return AppLovinMediator.getCountryCode();
    }

    @Override
    public String getEosNetworkName() {
        return getNetworkName();
    }

    @Override
    public String getLastLoadedBidfloor() {
        return mLastLoadedBidfloor;
    }

    @Nullable
    @Override
    public Double getLoadedAdRevenue() {
        return mLoadedAdRevenue;
    }

    @Nullable
    @Override
    public String getNetworkCreativeId() {
        return mNetworkCreativeId;
    }

    @Nullable
    @Override
    public String getNetworkLineItemId() {
        return mAdUnitId;
    }

    @Nullable
    @Override
    public String getNetworkLineItemName() {
        return mNetworkPlacement;
    }

    @Nullable
    @Override
    public String getNetworkName() {
        return mNetworkName;
    }

    @Nullable
    @Override
    public String getNetworkRequestID() {
        return mNetworkRequestId;
    }

    @Nullable
    @Override
    public String getNetworkType() {
        if (getNetworkName() == null) {
            // With no network name yet, the type is the fixed AppLovin label plus the subclass
            // suffix; for example, the rewarded adapter gives "AppLovin:RWD".
            return AD_NETWORK_TYPE_APPLOVIN + getReportingAdType();
        }

        // With a network name, the string is the prefix A plus the name plus the suffix, passed
        // through StringUtils.removeSpaceInString.
        StringBuffer networkType = new StringBuffer(APPLOVIN_PREFIX);
        networkType.append(getNetworkName()).append(getReportingAdType());

        return StringUtils.removeSpaceInString(networkType.toString());
    }

    @Nullable
    @Override
    public String getPlacement() {
        return mPlacement;
    }

    @Nullable
    @Override
    public String getPrecision() {
        return mRevenuePrecision;
    }

    @Nullable
    @Override
    public Double getPublisherRevenue() {
        return getRevenue();
    }

    @Nullable
    @Override
    public AdReportService getReportService() {
        return mReportService;
    }

    protected String getReportingAdType() {
        return "";
    }

    @Override
    public long getRequestLatencyMillis() {
        return mRequestLatencyMillis;
    }

    @Nullable
    @Override
    public Double getRevenue() {
        return mRevenue;
    }

    @Override
    public String getTargetingKeywordsString(final AuctionReportContext context) {
        return buildBidfloorTargetingKeywordsString(context);
    }

    @Override
    public boolean isDirect() {
        return true;
    }

    @Override
    public boolean isSafeToReuse() {
        return true;
    }

    @Override
    public boolean isSafeToRotate() {
        return true;
    }

    protected void logDebug(String tag, String message) {
        logDebug(tag, message, null);
    }

    protected void logDebug(String tag, String message, @Nullable Object object) {
        StringBuilder stringBuilder = new StringBuilder().append(message);
        if (object != null) {
            // The ad unit and hash code are added only when an object is passed, which helps tell
            // apart ad instances that share one adapter.
            stringBuilder.append(", adUnitId: ").append(getVic()).append(", ad hashCode: ").append(object.hashCode());
        }
        AdLog.d(tag, stringBuilder.toString());
    }

    protected void logError(String tag, String message) {
        AdLog.e(tag, getVic() + ", " + message);
    }

    /**
     * Handle a click event on the current MAX ad.
     */
    protected void onAdClick(final MaxAd ad) {
        // The details are refreshed first, so that the click details reported below use this ad's
        // request id, network type and ad unit.
        updateAdDetailsFromMaxAd(ad);
        logDebug(LOG_TAG, "Ad clicked for ad unit id: " + ad.getAdUnitId());

        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }

        // Report click to stats service.
        mReportService.reportClick(mAd, null);
        // Both reports use mAd and run even when there is no delegate.
        mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
    }

    @Override
    public void onAdHidden() {

    }

    /**
     * Handle an ad event that indicates that the ad is visible to the user.
     */
    protected void onAdDisplayed(final MaxAd ad) {
        updateAdDetailsFromMaxAd(ad);
    }

    @Override
    public void onAdVisible() {

    }

    protected void onAdLoaded(final MaxAd ad) {
        updateAdDetailsFromMaxAd(ad);

        // Report Prebid usage, if applicable.
        if (mDidLoadWithPrebid && prebidNetworkName(ad) != null) {
            mReportService.reportPrebidDetails(getAdSlotName(),
                    getImpressionId(),
                    ad.getRevenue(),
                    (mPrebidStartTime > 0) ? System.currentTimeMillis() - mPrebidStartTime : 0,
                    prebidNetworkName(ad)
            );
        }
    }

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
        // Revenue callbacks from both the primary and the reservebid ad refresh the shared details
        // before the delegate is notified.
        updateAdDetailsFromMaxAd(ad);

        // The delegate is told only when an ad model exists to supply the impression id.
        if (mDelegate != null && mAd != null) {
            mDelegate.onReceivedIlrd(mAd.getImpressionId());
        }
    }

    /**
     * @return The bidfloor to report for the last loaded ad.
     */
    @Override
    protected String resolveBidFloorForReporting() {
        // The BidFloor targeting keyword is preferred; if it is absent, "-1" is returned only when
        // the bid floor parameters ask for a sentinel, and otherwise the result is null.
        String loadedBidfloor = mTargetingKeywords.get("BidFloor");
        if (loadedBidfloor == null && mBidFloorParameters.shouldReportBidfloorSentinel()) {
            loadedBidfloor = "-1";
        }
        return loadedBidfloor;
    }

    protected abstract void setExtraParameter(String key, String value);

    /**
     * Extra parameters can be used to specify general behavior to the SDK.
     */
    protected abstract void setExtraParameters();

    protected void setLocalExtraParameters() {
        // Include the publisher's first-party targeting keywords in the request.
        setLocalExtraParameter(CUSTOM_TARGETING_KEY,
                getFirstPartyTargetingKeywords(MediatorType.APPLOVIN.toString()));

        // Set the PPID on this creative adapter when available.
        if (PPIDManager.getInstance().ppidAvailable()) {
            // The PPID is added only when PPIDManager reports that one is available.
            setLocalExtraParameter(GOOGLE_PPID_KEY, PPIDManager.getInstance().getPpid());
        }
    }

    protected abstract void setLocalExtraParameter(String key, String value);

    protected abstract void setLocalExtraParameter(String key, Map<String, String> map);

    protected void subscribeIlrd() {
        // MAX reports ILRD to the revenue listener.
    }

    protected void unsubscribeIlrd() {
        // MAX reports ILRD to the revenue listener.
    }

    protected void updateAdDetailsFromMaxAd(final MaxAd ad) {
        // Every detail field is overwritten from the given ad, so the getters always describe the
        // most recent MaxAd passed in from any callback.
        mAdUnitId = ad.getAdUnitId();
        mNetworkName = ad.getNetworkName();
        mNetworkPlacement = ad.getNetworkPlacement();
        mPlacement = ad.getPlacement();
        mNetworkCreativeId = ad.getCreativeId();
        mRevenue = ad.getRevenue();
        mRevenuePrecision = ad.getRevenuePrecision();
        mRequestLatencyMillis = ad.getRequestLatencyMillis();
    }

    protected void updateLastBidfloorForReservebid(String lastBidfloor) {
        // Promotion uses this to replace the inherited last loaded bidfloor, which
        // getLastLoadedBidfloor returns.
        mLastLoadedBidfloor = lastBidfloor;
    }

    @Override
    public AdValidation validateAd() {
        AdValidation adValidation = super.validateAd();
        // The base result is kept as it is unless it is valid and the ad unit from getVic() is
        // empty; only then is an error message attached.
        if (adValidation.isValid() && TextUtils.isEmpty(getVic())) {
            adValidation.errorMessage = "AppLovin ad unit is missing";
        }

        return adValidation;
    }
    // endregion BaseCreativeAdapter
}
