/*
 * Shared base for creative adapters that load ads through Google Ad Manager. It builds the
 * AdManagerAdRequest from GAM keywords plus the ad's own targeting parameters. It runs prebidding
 * first, then calls loadAdForBidding on the main thread with the controller's prebid keywords. It
 * also turns the AdValue held in mRevenueData into the revenue amount and precision string.
 * loadAdForBidding is empty here, so the actual loading comes from subclasses overriding it.
 * getRevenue and getPrecision return null until mRevenueData is set, and clearRevenueData resets
 * it.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.gamintegration.prebid.GAMDemandPartnerContext;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseGAMCreativeAdapter extends BaseCreativeAdapter implements BiddingControllerDelegate {

    private static final String LOG_TAG = BaseGAMCreativeAdapter.class.getSimpleName();

    /**
     * Divisor that converts the micro-units of AdValue into whole currency units.
     */
    public static final int ONE_MILLION = 1000000;

    /**
     * Instance of the current GAM Request
     */
    private com.google.android.gms.ads.admanager.AdManagerAdRequest mGAMRequest;

    /**
     * Null means no revenue has been recorded, and getRevenue and getPrecision then return null.
     */
    protected AdValue mRevenueData = null;

    /**
     * Start time of prebidding
     */
    protected long mPrebidStartTime;

    /**
     * Maps the precision kinds of AdValue to the lowercase strings returned by getPrecision.
     */
    public enum RevenuePrecisionType {
        PRECISION_UNKNOWN("unknown"),
        PRECISION_ESTIMATED("estimated"),
        PRECISION_PUBLISHER_PROVIDED("publisher_provided"),
        PRECISION_PRECISE("precise");

        private final String precisionType;

        private RevenuePrecisionType(String type) {
            precisionType = type;
        }

        public String getPrecisionType() {
            return precisionType;
        }
    }

    /**
     * Allows the creative adapater to manipulate the gam keywords (if needed) before the request
     * is generated.
     */
    public Map<String, String> buildGAMKeywords(String gameKeywordStr) {
        // Parsing is delegated to GAMUtils. Subclasses may override this to adjust keywords before
        // they are handed to createGAMRequest.
        return GAMUtils.convertGAMKeywordsToMap(gameKeywordStr);
    }

    BaseGAMCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService reportService) {
        super(lineItem, delegate, reportService, null);
    }

    BaseGAMCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration adConfiguration) {
        super(lineItem, delegate, reportService, null, adConfiguration);
    }

    @Override
    public void clearRevenueData() {
        mRevenueData = null;
    }

    /**
     * Create a AdLifeCylceCallback object
     */
    protected AdLifeCycleCallbackDetails createAdLifeCycleCallbackDetailsFromGAMObjects(AdError gamAdError) {
        // With no error there is nothing to report, so null is returned. Otherwise the numeric
        // code is turned into a string, e.g. code 3 becomes "3".
        if (gamAdError == null) {
            return null;
        }
        return (new AdLifeCycleCallbackDetails(
                String.valueOf(gamAdError.getCode()),
                gamAdError.getMessage(),
                0)
        );
    }

    /**
     * Create a AdLifeCylceCallback object
     */
    protected AdLifeCycleCallbackDetails createAdLifeCycleCallbackDetailsFromGAMObjects(RewardedAd gamRewardedAd) {
        AdLifeCycleCallbackDetails callBackDetails = null;
        return callBackDetails;
    }

    /**
     * Preps a AdManagerAdRequest with gam keywords and the ad's targeting keywords
     *  @param gameKeywordsMap - keywords returned from the prebidding callback without prebid wins
     *  @return AdManagerAdRequest for the creative
     */
    public AdManagerAdRequest createGAMRequest(Map<String, String> gameKeywordsMap) {
        // Prebid keywords are copied in first and the ad's GAM targeting parameters second, so on
        // a shared key the ad's own value wins.
        Map<String, String> keywords = new HashMap<>();

        if (gameKeywordsMap != null && !gameKeywordsMap.isEmpty()) {
            keywords.putAll(gameKeywordsMap);
        }

        if (mAd != null) {
            keywords.putAll(mAd.getTargetingParams(MediatorType.GAM.toString()));
        }

        // add keywords if there are any
        com.google.android.gms.ads.admanager.AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

        if (!keywords.isEmpty()) {
            // Each pair is also added to mTargetingKeywords, which this method adds to but never
            // clears, so keys from earlier requests remain there.
            for (Map.Entry<String, String> entry: keywords.entrySet()) {
                String text = entry.getKey();
                String value = entry.getValue();

                // collect targeting keywords for debuging later
                mTargetingKeywords.put(text, value);
                builder.addCustomTargeting(text, value);
            }
        }

        // The built request is kept in mGAMRequest as well as returned.
        mGAMRequest = builder.build();

        return mGAMRequest;
    }

    @Override
    public void doExplicitClick() {
        //No Support for this BaseGAMMediationAdapter right now.
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Explicit click not supported by GAM creative adapters");
        }
    }

    /**
     * Function that onboards our prebid functionality
     */
    protected void fetchPrebidDemandAndLoadAd(Context context) {

        // Marks when prebidding began and is kept in a protected field for subclasses.
        mPrebidStartTime = System.currentTimeMillis();

        // setup prebidding keywords and callback for the controller
        GAMDemandPartnerContext demandContext = new GAMDemandPartnerContext(
                getVic(),
                getAdSlotType(),
                getReportService(),
                getAdSlotName(),
                getImpressionId(),
                getLineItemId(),
                MediatorType.GAM,
                getRequestId(),
                context);
        // The controller receives this adapter as its delegate and later supplies the prebid
        // keywords read in the callback.
        final GAMPrebiddingController controller = new GAMPrebiddingController(demandContext, this);

        // fetches prebid demand, then loads the ad with the prebid keywords on the main thread
        mPrebidContext.fetchDemandWithController(controller, (resultMap, error) -> {

            AdLog.d(LOG_TAG, "Prebidding yielded " + (resultMap.hasResults() ? "at least one result" : "no results"));
            // A prebid error is only logged; the ad is still loaded with whatever keywords the
            // controller holds.
            if (error != null) {
                AdLog.d(LOG_TAG, "Error occurred when prebidding: " + error.getErrorMessage());
            }
            // Loading is posted to the main looper, so loadAdForBidding runs on the main thread
            // whichever thread delivered the callback.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> loadAdForBidding(controller.getPrebidKeywords()));
        });
    }

    @Override
    public String getNetworkLineItemId() {
        return getAdGroupId();
    }

    /**
     * Get the appropriate network type based on the class name of the adapter.
     */
    public String getNetworkType(String mediationAdapterName) {

        // A null name gives the empty string.
        if (mediationAdapterName == null) {
            return "";
        }

        // get the last part of the mediation adapter class name
        String[] tokens = mediationAdapterName.split("\\.");
        // Returns the last dot-separated part, e.g. com.example.FooAdapter gives FooAdapter. A
        // name with no dots comes back whole, and a name made only of dots splits into nothing and
        // is returned unchanged.
        if (tokens.length > 0) {
            return tokens[tokens.length - 1];
        }

        return mediationAdapterName;
    }

    @Override
    public String getPrecision() {
        AdValue value = getRevenueData();
        if (value == null) {
            return null;
        }

        // A precision code that matches none of the cases falls through to the empty string;
        // missing revenue data gives null instead.
        switch (value.getPrecisionType()) {
            case AdValue.PrecisionType.ESTIMATED:
                return RevenuePrecisionType.PRECISION_ESTIMATED.getPrecisionType();
            case AdValue.PrecisionType.PRECISE:
                return RevenuePrecisionType.PRECISION_PRECISE.getPrecisionType();
            case AdValue.PrecisionType.PUBLISHER_PROVIDED:
                return RevenuePrecisionType.PRECISION_PUBLISHER_PROVIDED.getPrecisionType();
            case AdValue.PrecisionType.UNKNOWN:
                return RevenuePrecisionType.PRECISION_UNKNOWN.getPrecisionType();

        }
        return "";
    }

    @Override
    public Double getRevenue() {
        AdValue adValue = getRevenueData();
        if (adValue != null) {
            // Micros are divided by one million, e.g. 2,500,000 micros gives 2.5.
            return ((double) adValue.getValueMicros()) / ONE_MILLION;
        } else {
            return null;
        }
    }

    public AdValue getRevenueData() {
        return mRevenueData;
    }

    @Override
    public void initializeAd() {

    }

    /**
     * GAM adapters always report themselves as direct, reusable and rotatable.
     */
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

    @Override
    public void loadAdForBidding(Map<String, String> gamKeywords) {

    }

    /**
     * Notifies the delegate first. Then, when a report service exists, it sends both the plain
     * click report and the detailed one carrying the network request id, network type and ad group
     * id.
     */
    protected void onAdClicked() {
        AdLog.d(LOG_TAG, "onAdClicked");

        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }

        if (mReportService != null) {
            mReportService.reportClick(mAd, null);
            mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
        }
    }

    @Override
    public void onAdHidden() {

    }

    @Override
    public void onAdVisible() {

    }

    @Override
    public AdValidation validateAd() {
        AdValidation validation = super.validateAd();
        // The ad unit check runs only when the base validation passed, so an earlier error message
        // is kept. getVic supplies the GAM ad unit id being checked.
        if (validation.isValid()) {
            if (TextUtils.isEmpty(getVic())) {
                validation.errorMessage = "GAM ad unit id is missing";
            }
        }
        return validation;
    }
}
