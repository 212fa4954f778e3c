/*
 * Base class for AdMob creative adapters. It builds AdRequests with network extras: "npa" when
 * privacy consent is refused, and "rusd" holding a dynamic bid floor in cents. It also derives
 * network type labels from ResponseInfo and holds revenue state. Subclasses call
 * createAdMobRequest before loading, updateRevenueFromResponseExtras when a load succeeds, and
 * updateRevenueFromAdValue on paid events. The getters read the same fields, and clearRevenueData
 * resets all four of them.
 */
package com.meldelix.sdk.mobileads.admobintegration;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.AuctionReportContext;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.BidfloorEosParametersConfiguration;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.Map;

public abstract class BaseAdMobCreativeAdapter extends BaseCreativeAdapter {

    private static final String LOG_TAG = BaseAdMobCreativeAdapter.class.getSimpleName();

    /**
     * Prepended to ad source names in getNetworkType to mark labels derived from the loaded
     * adapter's ad source.
     */
    private static final String ADMOB_PREFIX = "AMP";

    /**
     * Keys read from ResponseInfo extras by updateRevenueFromResponseExtras.
     */
    private static final String RESPONSE_EXTRAS_AD_VALUE_KEY = "ad_value";
    private static final String RESPONSE_EXTRAS_AD_VALUE_PRECISION_KEY = "ad_value_precision";
    private static final String RESPONSE_EXTRAS_AD_VALUE_CURRENCY_KEY = "ad_value_currency";

    /**
     * Divisor from micros to currency units, e.g. 1_500_000 micros gives 1.5.
     */
    public static final int ONE_MILLION = 1_000_000;

    /**
     * Extras key for the dynamic bid floor; the multiplier below converts a floor in currency
     * units into whole cents.
     */
    private static final String DYNAMIC_BID_FLOOR_PARAMETER = "rusd";
    private static final int BID_FLOOR_CENTS_MULTIPLIER = 100;


    /**
     * The string names reported by getPrecision; the integer codes are mapped by the explicit
     * switch in updateRevenueFromAdValue, not by ordinal.
     */
    public enum RevenuePrecisionType {
        PRECISION_UNKNOWN("unknown"),
        PRECISION_ESTIMATED("estimated"),
        PRECISION_PUBLISHER_PROVIDED("publisher_provided"),
        PRECISION_PRECISE("precise");

        private final String precisionType;

        RevenuePrecisionType(final String precision) {
            this.precisionType = precision;
        }

        public String getPrecisionType() {
            return precisionType;
        }
    }

    /**
     * The most recently built request, replaced on every createAdMobRequest call.
     */
    private AdRequest mAdMobRequest;

    BaseAdMobCreativeAdapter(LineItem li, CreativeAdapterDelegate delegate, AdReportService reportService) {
        super(li, delegate, reportService, null);
    }

    BaseAdMobCreativeAdapter(LineItem li, CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration adConfiguration) {
        super(li, delegate, reportService, null, adConfiguration);
    }

    private static final String NON_PERSONALIZED_ADS_KEY = "npa";
    private static final String NON_PERSONALIZED_ADS_ENABLED = "1";

    // Requests non-personalized ads ("npa" = 1) when privacy consent was refused.
    private void forwardGDPRConsent(Bundle bundle) {
        // Only the No status adds a key; any other status leaves the bundle untouched.
        if (PrivacyConsent.getInstance().getStatus() == PrivacyConsent.Status.No) {
            bundle.putString(NON_PERSONALIZED_ADS_KEY, NON_PERSONALIZED_ADS_ENABLED);
        }

    }

    /**
     * mRevenueData is set only by paid events, while the other three fields are set by both
     * revenue paths, so whichever path runs last wins.
     */
    protected AdValue mRevenueData = null;
    protected Double mRevenue = null;
    protected String mRevenuePrecision = null;
    protected String mRevenueCurrency = null;

    public AdValue getRevenueData() {
        return mRevenueData;
    }

    @Override
    public void clearRevenueData() {
        mRevenueData = null;
        mRevenue = null;
        mRevenuePrecision = null;
        mRevenueCurrency = null;
    }

    protected AdLifeCycleCallbackDetails createAdLifeCycleCallbackDetailsFromAdMobObjects(
            AdError error) {
        // A null error gives null details; otherwise the numeric code is passed as a string
        // together with the error message.
        if (error == null) {
            return null;
        }

        return new AdLifeCycleCallbackDetails(String.valueOf(error.getCode()), error.getMessage(), 0L);
    }

    protected AdLifeCycleCallbackDetails createAdLifeCycleCallbackDetailsFromAdMobObjects(
            RewardedAd rewardedAd) {
        // Always null, so rewarded load notifications carry no details.
        return null;
    }

    /**
     * customParams is not used, and the extras bundle is attached only when consent or bid floor
     * logic added a key, so a plain request carries no AdMobAdapter extras.
     */
    public AdRequest createAdMobRequest(Map<String, String> customParams) {
        // Assemble the list of additional parameters to be passed to the ad request
        AdRequest.Builder builder = new AdRequest.Builder();


        Bundle bundle = new Bundle();
        forwardGDPRConsent(bundle);
        addDynamicBidfloor(bundle);
        if (!bundle.isEmpty()) {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }

        mAdMobRequest = builder.build();

        return mAdMobRequest;
    }

    @Override
    public void doExplicitClick() {
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Explicit click not supported by ADMOB creative adapters");
        }
    }

    @Override
    public String getCreativeId() {
        return null;
    }

    /**
     * Returns the raw (unprocessed) bidfloor value that was applied as the basis
     * for any dynamic bidfloor value that was tacked into the request.
     *
     * @return String containing the raw bidfloor value
     */
    @Override
    public String getLastLoadedBidfloor() {
        return mLastLoadedBidfloor;
    }

    /**
     * Prefers the loaded adapter's ad source name with parentheses and whitespace removed and AMP
     * prepended, e.g. "Example Net (bidding)" becomes "AMPExampleNetbidding". Without it, the
     * label falls back to the last segment of the class name, which is "" when that name is null,
     * so the result is then just the suffix.
     */
    protected String getNetworkType(ResponseInfo responseInfo, String suffix) {
        if (responseInfo == null) {
            return null;
        }

        String networkName = null;
        AdapterResponseInfo adapterResponseInfo = responseInfo.getLoadedAdapterResponseInfo();

        if (adapterResponseInfo != null) {
            networkName = adapterResponseInfo.getAdSourceName();
        }

        if (networkName != null) {
            networkName = ADMOB_PREFIX + networkName.replaceAll("[()\\s]", ""); // remove '(', ')' and spaces
        } else {
            networkName = getNetworkType(responseInfo.getMediationAdapterClassName());
        }

        return networkName + suffix;
    }

    public String getNetworkType(String mediationAdapterClassName) {
        if (mediationAdapterClassName == null) {
            return "";
        }

        // An input made only of dots splits into an empty array, so the whole name is returned; a
        // name without dots returns itself as the single segment.
        String names[] = mediationAdapterClassName.split("\\.");
        if (names.length > 0) {
            return names[names.length - 1];
        }

        return mediationAdapterClassName;
    }

    @Override
    public String getPrecision() {
        return mRevenuePrecision;
    }

    @Override
    public Double getPublisherRevenue() {
        // Publisher revenue is the same value as getRevenue, with no separate share applied.
        return getRevenue();
    }

    @Override
    public Double getRevenue() {
        return mRevenue;
    }

    @Override
    public String getTargetingKeywordsString(AuctionReportContext gamTargetingContext) {
        return buildBidfloorTargetingKeywordsString(gamTargetingContext);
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

    /**
     * The delegate is notified first, then the click and its network details are reported when a
     * report service exists.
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
        // no-op
    }

    @Override
    public void onAdVisible() {
        // no-op
    }

    @Override
    protected String resolveBidFloorForReporting() {
        // Only a computed bid floor is reported; without one, null is returned.
        if (hasComputedBidfloor()) {
            return getComputedBidfloor();
        }
        return null;
    }

    /// Adds dynamic bidfloor to the request.
    private void addDynamicBidfloor(Bundle bundle) {
        // A null result means no floor applies, so the bundle stays unchanged.
        String rusd = resolveDynamicBidfloorCents();

        if (rusd == null) {
            return;
        }

        bundle.putString(DYNAMIC_BID_FLOOR_PARAMETER, rusd);

        AdLog.d(LOG_TAG, "addDynamicBidfloor: set " + DYNAMIC_BID_FLOOR_PARAMETER + "=" + rusd);
    }

    /**
     * @return A String representing dynamic bidfloor value we should target.
     */
    String resolveDynamicBidfloorCents() {
        // Returns null when AdMob EOS is disabled, no floor was computed, or the floor is
        // unparsable, rejected by isDoubleValid, or not above zero. Otherwise it returns whole
        // cents, e.g. "1.234" gives 123.4, rounds to 123 and returns "123", and "0.005" rounds 0.5
        // up to "1".
        boolean eosAdMobEnabled = BidfloorEosParametersConfiguration.getInstance().isAdMobEnabled();

        if (!eosAdMobEnabled) {
            return null;
        } else if (!hasComputedBidfloor()) {
            return null;
        }

        String computedBidfloor = getComputedBidfloor();
        double bidfloorDouble;

        try {
            bidfloorDouble = Double.parseDouble(computedBidfloor);
        } catch (NumberFormatException | NullPointerException e) {
            AdLog.i(LOG_TAG, "resolveDynamicBidfloorCents: unable to parse computed bidfloor '"+computedBidfloor+"'");
            return null;
        }

        if (!ZMobileAdUtils.isDoubleValid(bidfloorDouble) || bidfloorDouble <= 0.0) {
            return null;
        }

        long rusd = Math.round(bidfloorDouble * BID_FLOOR_CENTS_MULTIPLIER);
        String rusdString = String.valueOf(rusd);

        return rusdString;
    }


    protected void updateRevenueFromAdValue(AdValue adValue) {
        mRevenueData = adValue;
        mRevenue = (double) adValue.getValueMicros() / ONE_MILLION;

        mRevenueCurrency = adValue.getCurrencyCode();

        // Map the AdMob precision type to the revenue precision names
        int precisionCheck = adValue.getPrecisionType();

        // Codes 0 to 3 map to the enum names, and any other code stores an empty string rather
        // than null.
        switch (precisionCheck) {
            case 1:
                mRevenuePrecision = RevenuePrecisionType.PRECISION_ESTIMATED.getPrecisionType();
                break;
            case 0:
                mRevenuePrecision = RevenuePrecisionType.PRECISION_UNKNOWN.getPrecisionType();
                break;
            case 2:
                mRevenuePrecision = RevenuePrecisionType.PRECISION_PUBLISHER_PROVIDED.getPrecisionType();
                break;
            case 3:
                mRevenuePrecision = RevenuePrecisionType.PRECISION_PRECISE.getPrecisionType();
                break;
            default:
                mRevenuePrecision = "";
                break;
        }
        return;
    }

    /**
     * Reads revenue, precision and currency from the response extras.
     * @param responseInfo
     */
    protected void updateRevenueFromResponseExtras(ResponseInfo responseInfo) {
        // Bundle.getDouble yields 0.0 for a missing key, so revenue becomes 0.0 rather than null;
        // a null extras bundle throws here, is logged, and leaves the earlier fields as they were.
        try {
            Bundle extras = responseInfo.getResponseExtras();

            mRevenue = extras.getDouble(RESPONSE_EXTRAS_AD_VALUE_KEY);
            mRevenuePrecision = extras.getString(RESPONSE_EXTRAS_AD_VALUE_PRECISION_KEY);
            mRevenueCurrency = extras.getString(RESPONSE_EXTRAS_AD_VALUE_CURRENCY_KEY);
        } catch (Throwable throwable) {
            AdLog.e(LOG_TAG, "Failed to read Revenue From ResponseExtras, e="+throwable.getMessage());
        }
    }

    @Override
    public AdValidation validateAd() {
        AdValidation adValidation = super.validateAd();

        // Base validation runs first; the message is added only when it passed and the ad unit id
        // is null or empty.
        if (adValidation.isValid() && TextUtils.isEmpty(getVic())) {
            adValidation.errorMessage = "ADMOB ad unit id is missing";
        }

        return adValidation;
    }
}
