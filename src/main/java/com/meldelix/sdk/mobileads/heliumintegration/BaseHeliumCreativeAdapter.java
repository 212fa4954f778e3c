/*
 * Adapts Chartboost Mediation (Helium) ad callbacks into this SDK's creative adapter and reporting
 * model. A subclass sets mPlacementName, calls subscribeIlrd before loading, and passes the
 * winning bid map to setRequestIdAndWinningBidInfo, which stores the auction fields and reports
 * the auction result. Impression-level revenue data arrives through setIlrdInfo and fills the ad
 * group, precision, country and revenue getters. The network name is read from the winning bid
 * first and from the ILRD info second. clearRevenueData drops only the ILRD info, so getRevenue
 * becomes null while getPublisherRevenue still reads the stored price.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import android.content.Context;
import android.text.TextUtils;

import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.chartboost.heliumsdk.domain.ChartboostMediationError;
import com.chartboost.heliumsdk.domain.Keywords;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

/**
 * Base class for Helium (Chartboost Mediation) creative adapters.
 */
public abstract class BaseHeliumCreativeAdapter extends BaseCreativeAdapter {
    private static final String LOG_TAG = BaseHeliumCreativeAdapter.class.getSimpleName();
    private static final String AD_NETWORK_TYPE_HELIUM = "Helium";
    protected static final String HELIUM_PREFIX = "H";
    // Winning bid info keys
    protected static final String WINNING_BID_INFO_PARTNER_ID_KEY = "partner_id";
    protected static final String WINNING_BID_INFO_LINE_ITEM_ID_KEY = "line_item_id";
    protected static final String WINNING_BID_INFO_LINE_ITEM_NAME_KEY = "line_item_name";
    protected static final String WINNING_BID_INFO_AUCTION_ID_KEY = "auction-id";
    protected static final String WINNING_BID_INFO_PRICE_KEY = "price";
    /**
     * Set by setIlrdInfo and cleared by clearRevenueData; while it is null, getAdGroupId falls
     * back to the base class and the other ILRD getters return null.
     */
    protected HeliumIlrdInfo mIlrdInfo;
    /**
     * Used as the ILRD subscription key and in log lines, so it must be set before subscribeIlrd
     * is called.
     */
    protected String mPlacementName;
    protected Context mContext;

    /**
     * Auction data fields, taken from the winning bid info.
     */
    private Double mPrice;
    private String mNetworkName;
    private String mNetworkRequestId;
    private String mNetworkLineItemId;
    private String mNetworkLineItemName;
    private String mAuctionId;

    BaseHeliumCreativeAdapter(LineItem ad,
                              CreativeAdapterDelegate delegate,
                              AdReportService reportingService,
                              AdConfiguration config) {
        super(ad, delegate, reportingService, null, config);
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
    public boolean isDirect() {
        return true;
    }

    @Override
    public void onAdVisible() {

    }

    @Override
    public void onAdHidden() {

    }

    @Override
    public void doExplicitClick() {
        if (AdLog.isEnabled()) {
            logDebug(LOG_TAG, "Explicit click not supported by Helium creative adapters");
        }
    }

    @Override
    public AdValidation validateAd() {
        AdValidation validation = super.validateAd();
        // Returns early so a base-class failure message is not replaced by the placement check
        // below.
        if (!validation.isValid()) return validation;
        // Check for a Helium (Chartboost Mediation) placement name.
        if (TextUtils.isEmpty(getVic())) {
            validation.errorMessage = "Helium placement name is missing";
        }
        return validation;
    }

    @Override
    public String getNetworkRequestID() {
        return mNetworkRequestId;
    }

    @Override
    public String getNetworkType() {
        // With no network name from either source the type is "Helium" plus the subclass suffix;
        // with a partner id P it becomes "H" + P + suffix.
        if (getNetworkName() == null) {
            return AD_NETWORK_TYPE_HELIUM + getReportingAdType();
        }

        StringBuffer networkType = new StringBuffer(HELIUM_PREFIX);
        networkType.append(getNetworkName()).append(getReportingAdType());
        return networkType.toString();
    }

    protected String getReportingAdType() {
        return "";
    }

    @Override
    public String getAdGroupId() {
        if (mIlrdInfo == null) {
            // Before any ILRD data arrives, or after clearRevenueData, the line item's own group
            // id is used.
            return super.getAdGroupId();
        }
        return mIlrdInfo.getLineItemId();
    }

    @Override
    public String getAdGroupName() {
        return mIlrdInfo == null ? null : mIlrdInfo.getLineItemName();
    }

    @Override
    public String getPrecision() {
        return mIlrdInfo == null ? null : mIlrdInfo.getPrecision();
    }

    @Override
    public String getCountry() {
        return mIlrdInfo == null ? null : mIlrdInfo.getCountry();
    }

    @Override
    public String getNetworkName() {
        // Set the network name to be the winner's name first.
        if (mNetworkName != null) return mNetworkName;

        // Fallback: Try and set the network name from the ILRD info.
        return mIlrdInfo == null ? null : mIlrdInfo.getNetworkName();
    }

    @Override
    public String getNetworkLineItemId() {
        return mNetworkLineItemId;
    }

    @Override
    public String getNetworkLineItemName() {
        return mNetworkLineItemName;
    }

    @Override
    public Double getRevenue() {
        // Follows mIlrdInfo only, so it reads null once clearRevenueData has run.
        return mIlrdInfo == null ? null : Double.valueOf(mIlrdInfo.getAdRevenue());
    }

    @Override
    public Double getPublisherRevenue() {
        // The stored price is divided by 1000, so a winning price of 2.5 reports 0.0025.
        return mPrice != null ? Double.valueOf(mPrice / 1000.0) : null;
    }

    @Override
    public void clearRevenueData() {
        // Only ILRD data is dropped; the auction fields and mPrice remain and are still reported.
        mIlrdInfo = null;
    }

    protected void onAdClick(String placementName) {
        logDebug(LOG_TAG, "Ad clicked for placement: " + placementName);
        // The delegate is told about the click before both report calls; the detail report uses
        // the network type and group id as they stand at click time.
        if (mDelegate != null) mDelegate.onClickedAd(this);
        mReportService.reportClick(mAd, null);
        mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
    }

    protected void subscribeIlrd() {
        HeliumIlrd.getInstance().subscribe(mPlacementName, this);
    }

    protected void unsubscribeIlrd() {
        HeliumIlrd.getInstance().unsubscribe(mPlacementName);
    }

    protected void setIlrdInfo(HeliumIlrdInfo ilrdInfo) {
        logDebug(LOG_TAG, "setIlrdInfo: " + ilrdInfo);
        this.mIlrdInfo = ilrdInfo;
        // The subscription ends after the first delivery unless a subclass overrides
        // unsubscribeIlrd.
        unsubscribeIlrd();
        if (mDelegate != null) mDelegate.onReceivedIlrd();
    }

    protected String getPlacementName() {
        return getVic();
    }

    protected void setKeywords(Keywords keywords) {
        if (mAd == null) return;

        // Only targeting params for the Helium mediator are copied; an empty map leaves the
        // keywords untouched.
        Map<String, String> extras = mAd.getTargetingParams(MediatorType.HELIUM.toString());
        if (extras.isEmpty()) return;

        if (keywords == null) {
            AdLog.w(LOG_TAG, "Helium Ad keywords object was null");
            return;
        }

        for (Map.Entry<String, String> entry : extras.entrySet()) {
            // A rejected pair is logged and the loop continues with the remaining entries.
            if (!keywords.set(entry.getKey(), entry.getValue())) {
                AdLog.w(LOG_TAG, "Helium Ad key-value pair failed, entry: " + entry);
            }
        }
    }

    protected void logDebug(String tag, String text) {
        logDebug(tag, text, null);
    }

    protected void logDebug(String tag, String text, Object helium) {
        StringBuilder builder = new StringBuilder();
        builder.append(text);

        // Placement and hash code are added only when an ad object is passed, which tells apart
        // log lines from different ad instances.
        if (helium != null) {
            builder.append(", ").append("placementName: ").append(mPlacementName);
            builder.append(", ").append("ad hashCode: ").append(helium.hashCode());
        }

        AdLog.d(tag, builder.toString());
    }

    protected void logError(String tag, String text) {
        AdLog.e(tag, mPlacementName + ", " + text);
    }

    protected String heliumErrorToString(ChartboostMediationAdException error) {
        return "Error code: " + error.getChartboostMediationError().getCode() + " Reason: " + error;
    }

    protected String heliumErrorToString(ChartboostMediationError error) {
        return "Error code: " + error.getCode() + " Reason: " + error;
    }

    /**
     * Set the request ID and the parsed winning bid info JSON data map, then report the auction result.
     *
     * @param requestIdentifier {@link String} the load ID for the request.
     * @param winningBidInfo {@link Map} the parsed winning bid info strings from the JSON for the winner.
     */
    protected void setRequestIdAndWinningBidInfo(String requestIdentifier, Map<String, String> winningBidInfo) {
        // A null or empty map leaves every field unchanged, including the request id, and no
        // auction result is reported.
        if (winningBidInfo == null || winningBidInfo.size() == 0) return;

        mNetworkRequestId = requestIdentifier;
        // Each string field goes through the helper, so an absent or empty value is stored as null
        // rather than "".
        mNetworkName = getNonEmptyStringValueFromMapOrNull(winningBidInfo, WINNING_BID_INFO_PARTNER_ID_KEY);
        mNetworkLineItemId = getNonEmptyStringValueFromMapOrNull(winningBidInfo, WINNING_BID_INFO_LINE_ITEM_ID_KEY);
        mNetworkLineItemName = getNonEmptyStringValueFromMapOrNull(winningBidInfo, WINNING_BID_INFO_LINE_ITEM_NAME_KEY);
        mAuctionId = getNonEmptyStringValueFromMapOrNull(winningBidInfo, WINNING_BID_INFO_AUCTION_ID_KEY);

        // Remember the price to report (auction) revenue on demand.
        try {
            // A missing price makes parseDouble throw, which is caught and logged; mPrice then
            // becomes null, and the auction result is still reported below.
            mPrice = Double.parseDouble(winningBidInfo.get(WINNING_BID_INFO_PRICE_KEY));
        } catch (Exception e) {
            mPrice = null;
            AdLog.w(LOG_TAG, String.format("Failed to parse the string %s to Double. The price could be missing from the winning bid info JSON.", winningBidInfo.get(WINNING_BID_INFO_PRICE_KEY)));
        }

        // Sent even when mPrice is null; getNetworkType here already uses the partner id just
        // stored.
        mReportService.reportHeliumAuctionResult(mAd, mNetworkLineItemId, mNetworkLineItemName, mAuctionId, mPrice, getNetworkType());
    }

    /**
     * Turns both a missing key and an empty value into null so callers only test for null.
     */
    private String getNonEmptyStringValueFromMapOrNull(Map<String, String> map, String key) {
        String value = map.get(key);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        return value;
    }
}
