/*
 * Adapts one served line item to the CreativeAdapter contract and supplies default behaviour that
 * concrete ad formats override. The constructor stores the line item and delegate and picks the
 * content to show, and most getters read from that line item or the optional AdConfiguration.
 * Clicks, close requests and close-button changes go out through the delegate, and clicks and
 * impressions are reported through the AdReportService. Targeting keywords collect in a
 * per-adapter map and are flattened into a ";"-joined report string with bid floor entries first.
 * Custom data for rewarded networks is built as JSON, then Base64-encoded.
 */
package com.meldelix.sdk.mobileads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.prebid.PrebidContext;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseCreativeAdapter
    implements CreativeAdapter
{
    private static final String PUBLISHER_DEFINED = "publisher_defined";
    public static final String EMPTY_STRING = "";
    public static final String I12_ADSLOT_REPORTING = ":I12";
    public static final String BAN_ADSLOT_REPORTING = ":BAN";
    public static final String RWD_ADSLOT_REPORTING = ":RWD";

    public static final String AD_NETWORK_TYPE_MELDELIX_INTERSTITIAL = "MeldelixInterstitial";
    public static final String AD_NETWORK_TYPE_MELDELIX_REWARDED = "MeldelixRewarded";
    private static final String AD_NETWORK_TYPE_MELDELIX = "Meldelix";
    private static final String AD_NETWORK_TYPE_MELDELIX_BANNER = "MeldelixBanner";
    private static final String AD_NETWORK_TYPE_MELDELIX_PRESTITIAL = "MeldelixPrestitial";

    public static final String SN_ID = "snid";
    public static final String CLIENT_ID = "clientId";
    public static final String PLAYER_ID = "playerId";
    public static final String ZID = "zid";
    public static final String AD_SLOT_NAME = "adSlotName";
    public static final String LINE_ITEM_ID = "lineItemId";
    public static final String CREATIVE_ID = "creativeId";
    public static final String IMPRESSION_ID = "impressionId";
    public static final String SURFACE_NAME = "surfaceName";
    public static final String SN_ID_DIVIDER = ":";
    public static final String APP_ID = "appId";
    public static final String AD_UNIT_ID = "adUnitId";

    protected static final String BID_FLOOR_NAME = "BidFloor";
    private static final String LOG_TAG = BaseCreativeAdapter.class.getSimpleName();

    protected static final String PREBID_DETAILS_AMAZON_NETWORK_NAME = "Amazon";

    protected static final String AUCTION_LINEITEM_TIER_KEY = "tier";
    private static final String TARGETING_KEYWORDS_DELIMITER = ";";
    /**
     * Null when built through the shorter constructors, so the configuration getters fall back to
     * 0 or "".
     */
    protected final AdConfiguration mAdConfiguration;
    protected CreativeAdapterDelegate mDelegate;
    protected LineItem mAd;
    protected AdContainer mContainer;
    protected final AdContent mContent;
    /**
     * Filled through addTargetingKeyword; a HashMap, so its own iteration order is unspecified.
     */
    protected Map<String, String> mTargetingKeywords;
    protected final AdReportService mReportService;
    protected PrebidContext mPrebidContext;
    /**
     * Seeded from the line item's bid floor at construction; volatile so a write on one thread is
     * seen by reads on another.
     */
    protected volatile String mLastLoadedBidfloor;

    /**
     * String outcomes of a request to a provider: success, communication error, invalid response
     * or no inventory.
     */
    interface ProviderRequestResult {
        String SUCCESS = "success";
        String COMMUNICATION_ERROR = "communication_error";
        String INVALID_RESPONSE = "invalid_response";
        String UNAVAILABLE_INVENTORY = "unavailable_inventory";
    }

    protected BaseCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService)
    {
        this(ad, delegate, reportService, null);
    }

    protected BaseCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService, AdContent selectedContent)
    {
        this(ad, delegate, reportService, selectedContent, null);
    }

    protected BaseCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService, AdContent selectedContent, AdConfiguration adConfiguration)
    {
        mDelegate = delegate;
        mAd = ad;
        // mAd is assigned first because selectAdContent reads it; when no content is passed, ad
        // must be non-null. An override of selectAdContent also runs here, before the subclass's
        // own field initialisers.
        if (selectedContent == null) {
            mContent = selectAdContent();
        } else {
            mContent = selectedContent;
        }
        mReportService = reportService;
        mAdConfiguration = adConfiguration;

        mTargetingKeywords = new HashMap<>();
        mLastLoadedBidfloor = (ad != null ? ad.getBidFloor() : null);
    }

    @Override
    public void onCallerActivityPause()
    {
    }

    @Override
    public void onCallerActivityResume()
    {
    }

    @Override
    public void showDirectAd(String offerUrl)
    {

    }

    /**
     * Builds, but does not show, the "leave without reward?" dialog: the positive button stops the
     * ad and the negative button resumes it.
     */
    protected static AlertDialog getConfirmDismissDialog(Context context, LineItem lineItem,
                                                         DialogInterface.OnClickListener stopAdListener, DialogInterface.OnClickListener resumeAdListener)
    {
        Map<String, String> watchToEarnMap = lineItem.getWatchToEarnLocalizationMap();
        // Each text comes from the line item's localisation map; a missing map, a missing key or a
        // key mapped to null falls back to the built-in English text.
        String message = watchToEarnMap != null && watchToEarnMap.containsKey("confirmDismissMessage") ? watchToEarnMap.get("confirmDismissMessage") : null;
        if (message == null) {
            message = "Are you sure you want to exit? You won't get the reward.";
        }

        String exitAndStopButtonText = watchToEarnMap != null && watchToEarnMap.containsKey("confirmDismissStopButton") ? watchToEarnMap.get("confirmDismissStopButton") : null;
        if (exitAndStopButtonText == null) {
            exitAndStopButtonText = "Yes";
        }

        String continuePlayingButtonText = watchToEarnMap != null && watchToEarnMap.containsKey("confirmDismissResumeButton") ? watchToEarnMap.get("confirmDismissResumeButton") : null;
        if (continuePlayingButtonText == null) {
            continuePlayingButtonText = "No";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(exitAndStopButtonText, stopAdListener);
        builder.setNegativeButton(continuePlayingButtonText, resumeAdListener);
        AlertDialog dialog = builder.create();

        return dialog;
    }

    /**
     * The redirect URL is opened only when the delegate did not open the ad in-app and the line
     * item has a non-empty URL. The click is reported either way, with a null URL when none was
     * opened; without a delegate, only the report runs.
     */
    protected void doClick() {
        String redirectUrl = null;
        if (mDelegate != null) {
            boolean openedInApp = mDelegate.openFullscreenAd();
            if (!openedInApp && !TextUtils.isEmpty(mAd.getRedirectURL())) {
                redirectUrl = mAd.getRedirectURL();
                mDelegate.openURL(redirectUrl);
            }
            mDelegate.onClickedAd(BaseCreativeAdapter.this);
        }
        mReportService.reportClick(mAd, redirectUrl);
    }

    @Override
    public void onCloseAllowedChanged(DismissalOptions.CloseButtonPosition position)
    {
        // Does nothing until a container and a delegate are both attached; after that, the
        // delegate's isCloseAllowed decides whether the button is shown at the given position or
        // hidden.
        if (mContainer != null && mDelegate != null) {
            if (mDelegate.isCloseAllowed()) {
                mContainer.showCloseButton(position);
            } else {
                mContainer.hideCloseButton();
            }
        }
    }

    @Override
    public boolean isSafeToRotate()
    {
        return true;
    }

    @Override
    public boolean isSafeToReuse()
    {
        return false;
    }

    public AdContent getAdContent() {
        return mContent;
    }

    @Override
    public String getAdGroupId() {
        return Long.toString(mAd.getLineItemId());
    }

    /**
     * We store lineItem name in Ad.AdSlotName() for displayable line item.
     */
    @Override
    public String getAdGroupName() {
        return mAd.getAdSlotName();
    }

    /**
     * The interstitial ad content.
     */
    @Override
    public View getContent()
    {
        return null;
    }

    public CreativeAdapterDelegate getDelegate()
    {
        return mDelegate;
    }

    /**
     * The Id for the waterfall provider that fulfilled this adapter.
     */
    @Override
    public String getNetworkName()
    {
        return "Meldelix";
    }

    @Override
    public String getEosNetworkName()
    {
        return getNetworkName();
    }

    @Override
    public String getNetworkType()
    {
        switch (mAd.getAdSlotType()) {

            case Interstitial:
                return AD_NETWORK_TYPE_MELDELIX_INTERSTITIAL;

            case Prestitial:
                return AD_NETWORK_TYPE_MELDELIX_PRESTITIAL;

            case Banner:
                return AD_NETWORK_TYPE_MELDELIX_BANNER;

            case Rewarded:
                return AD_NETWORK_TYPE_MELDELIX_REWARDED;

            default:
                return AD_NETWORK_TYPE_MELDELIX;
        }
    }

    @Override
    public Double getRevenue() {
        // The CPM is the price per thousand impressions, so dividing by 1000 gives the revenue for
        // one impression: a CPM of 2.5 gives 0.0025.
        Double cpm = mAd.getCPM();
        return cpm / 1000;
    }

    @Override
    public Double getPublisherRevenue() {
        return getRevenue();
    }

    @Override
    public String getNetworkRequestID() {
        // Both the request ID and the line-item ID reuse the creative ID, so both are null when
        // getCreativeId is.
        return getCreativeId();
    }

    /**
     * The Id for the particular campaign from the waterfall provider that fulfilled this adapter.
     */
    @Override
    public String getNetworkLineItemId() {
        return getCreativeId();
    }

    @Override
    public String getNetworkLineItemName() {
        return null;
    }

    @Override
    public String getNetworkCreativeId()
    {
        return null;
    }

    @Override
    public String getCreativeId()
    {
        // A missing line item or a creative ID of 0 or less both give null rather than "0".
        if (mAd != null && mAd.getCreativeId() > 0) {
            return String.valueOf(mAd.getCreativeId());
        } else {
            return null;
        }
    }

    public String getRequestId() {
        return mAd.getRequestId();
    }

    public LineItem.AdSlotType getAdSlotType() {
        return mAd.getAdSlotType();
    }

    /**
     * Our publisher defined revenue precision.
     */
    @Override
    public String getPrecision() {
        return PUBLISHER_DEFINED;
    }

    @Override
    public boolean isAdTranslucent() {
        return false;
    }

    @Override
    public int getWidth()
    {
        return mContent.getWidth();
    }

    @Override
    public int getHeight()
    {
        return mContent.getHeight();
    }

    @Override
    public AdValidation validateAd() {
        AdValidation validation = new AdValidation();

        // Content is null when selectAdContent found no CONTENT or THIRDPARTY asset; setting
        // errorMessage is how this validation marks the ad invalid.
        if (mContent == null) {
            validation.errorMessage = "ad response had no content";
        }

        return validation;
    }

    @Override
    public AdReportService getReportService()
    {
        return null;
    }

    @Override
    public String getCountry() {
        // Taken from the device's default locale, not from the ad response.
        return Locale.getDefault().getCountry();
    }

    @Override
    public long getRequestLatencyMillis() {
        return 0;
    }

    @Override
    public void destroyAd()
    {
        // Dropping the delegate makes later doClick, requestClose and onCloseAllowedChanged calls
        // skip their delegate callbacks.
        mDelegate = null;
    }

    @Override
    public Long getBannerAdSize() {
        return null;
    }

    @Override
    public void reportImpressionDetails(String impressionId, long timeSinceLastImpressionMs, String lastImpressionId) {
        // Placeholder values are reported if an override of getNetworkRequestID or getNetworkType
        // throws, so one failing getter does not stop the impression report.
        String networkRequestId = "networkRequestID_missing";
        try {
            networkRequestId = getNetworkRequestID();
        } catch (Exception e) {
        }

        String networkType = "networkType_missing";
        try {
            networkType = getNetworkType();
        } catch (Exception e) {
        }

        mReportService.reportImpressionDetails(impressionId,
                                               getNetworkLineItemId(),
                                               getNetworkLineItemName(),
                                               getCreativeId(),
                                               null,
                                               networkRequestId,
                                               networkType,
                                               timeSinceLastImpressionMs,
                                               lastImpressionId);
    }

    @Override
    public Double getLoadedAdRevenue() {
        throw new UnsupportedOperationException("Not supported for this type of creative adapter");
    }

    /**
     * Returns the first asset, in list order, whose class is CONTENT or THIRDPARTY, and null when
     * none qualifies.
     */
    protected AdContent selectAdContent() {
        AdContent content = null;
        for (AdContent asset: mAd.getAdContents()) {
            AdContent.ContentClass contentClass = asset.getContentClass();
            if (AdContent.ContentClass.CONTENT.equals(contentClass)
                    || AdContent.ContentClass.THIRDPARTY.equals(contentClass)) {
                content = asset;
                break;
            } 
        }
        return content;
    }

    /**
     * Turns null into "" so the JSON and reporting fields never carry null.
     */
    protected String sanitizeString(String input)
    {
        if (input != null) {
            return input;
        }

        return "";
    }

    public int getClientId()
    {
        if (mAdConfiguration == null) {
            return 0;
        }
        return mAdConfiguration.getClientId();
    }

    public int getSnid()
    {
        if (mAdConfiguration == null) {
            return 0;
        }
        return mAdConfiguration.getSnid();
    }

    public String getAppId()
    {
        if (mAdConfiguration == null) {
            return "";
        }
        return sanitizeString(mAdConfiguration.getAppId());
    }

    public String getZid()
    {
        if (mAdConfiguration == null) {
            return "";
        }
        return sanitizeString(mAdConfiguration.getZid());
    }

    public String getPlayerId()
    {
        if (mAdConfiguration == null) {
            return "";
        }
        return sanitizeString(mAdConfiguration.getPlayerId());
    }

    public String getAdSlotName()
    {
        if (mAd == null) {
            return "";
        }
        return sanitizeString(mAd.getAdSlotName());
    }

    public String getImpressionId()
    {
        if (mAd == null) {
            return "";
        }
        return sanitizeString(mAd.getImpressionId());
    }

    public String getVic()
    {
        return mContent.getVic();
    }

    public String getPlacement()
    {
        return null;
    }

    @Override
    public String getTargetingKeywordsString(AuctionReportContext auctionReportContext) {
        // Uses HashMap's toString, e.g. "{a=1, b=2}", with the pairs in no fixed order.
        return this.mTargetingKeywords.toString();
    }

    @Override
    public void setPrebidContext(PrebidContext prebidContext) {
        mPrebidContext = prebidContext;
    }

    public void addTargetingKeyword(String key, String value) {
        this.mTargetingKeywords.put(key, value);
    }

    /**
     * Intended to be overridden at a child level
     */
    protected String resolveBidFloorForReporting() {
        return null;
    }

    /**
     * impDepth is added whenever the variables exist. LCPM and LBF are added only when a bid floor
     * is reported and the line item's floor was computed, since a floor set by a provider has no
     * last CPM or last floor behind it.
     */
    private LinkedHashMap<String, String> buildBidfloorEvaluationVariableKeywords(BidfloorEvaluationExpressionVariables bidfloorEvaluationExpressionVariables, String bidfloorForReporting) {

        //Keeping a LinkedHashMap to preserve the order of keys in the format
        //<Key1>:<Value1>;<Key2>:<Value2>;<Key3>:<Value3>
        LinkedHashMap<String, String> bidfloorEvaluationVariableKeywords = new LinkedHashMap<>();
        if(bidfloorEvaluationExpressionVariables != null) {
            bidfloorEvaluationVariableKeywords.put("impDepth", String.valueOf(bidfloorEvaluationExpressionVariables.impressionDepth));

            //Bid Floor for reporting may not be eligible for computation. E.g. Provider Bid Floors.
            //Only send Last Loaded CPM and Bid Floor if the bid floor used is eligible for dynamic computation.
            if(bidfloorForReporting != null && hasComputedBidfloor()) {
                bidfloorEvaluationVariableKeywords.put("LCPM", bidfloorEvaluationExpressionVariables.lastCpm);
                bidfloorEvaluationVariableKeywords.put("LBF", bidfloorEvaluationExpressionVariables.lastBidfloor);
            }
        }

        return bidfloorEvaluationVariableKeywords;
    }

    /**
     * Builds a string with the keywords used for the bid floor computation and variables used as part of bidfloor expression evaluation.
     */
    protected String buildBidfloorTargetingKeywordsString(AuctionReportContext auctionReportContext) {

        // Keep the targeting params in the order of insertion so it is reported back in the same order.
        LinkedHashMap<String, String> targetingKeywordPairs = new LinkedHashMap<>();
        // Null from the base hook means the BidFloor entry is left out; subclasses return the
        // floor they want reported.
        String bidfloorForReporting = resolveBidFloorForReporting();
        if (bidfloorForReporting != null) {
            targetingKeywordPairs.put(BID_FLOOR_NAME, bidfloorForReporting);
        }

        // Key order in the result is BidFloor, impDepth, LCPM, LBF, tier, then the other keywords.
        // auctionReportContext must be non-null.
        targetingKeywordPairs.putAll(buildBidfloorEvaluationVariableKeywords(auctionReportContext.bidfloorEvaluationExpressionVariables, bidfloorForReporting));
        targetingKeywordPairs.put(AUCTION_LINEITEM_TIER_KEY, String.valueOf(auctionReportContext.lineItemTier));

        // Include rest of the targeting params other than targeting params for bid floor computation.
        for (Map.Entry<String, String> keyValuePair : mTargetingKeywords.entrySet()) {
            if (!keyValuePair.getKey().equals(BID_FLOOR_NAME)) {
                targetingKeywordPairs.put(keyValuePair.getKey(), keyValuePair.getValue());
            }
        }

        // Each entry renders as key=value. For example, floor "1.5", depth 3, a computed floor,
        // last CPM "2.0", last floor "1.2", tier 2 and keyword foo=bar give
        // "BidFloor=1.5;impDepth=3;LCPM=2.0;LBF=1.2;tier=2;foo=bar".
        return TextUtils.join(TARGETING_KEYWORDS_DELIMITER, targetingKeywordPairs.entrySet());
    }

    @Override
    public String getLastLoadedBidfloor() {
        return null;
    }

    @Override
    public void clearRevenueData() {
        // Base Creative Adapter Implementation is a no-op.
        // Child creative adapters should override this method to implement their version of clearing in memory revenue data post impression event.
    }

    @Override
    public void onReusedAd(LineItem newAd) {
        // Base Creative Adapter Implementation is a no-op.
        // Child creative adapters should override this method to implement their version of logic that needs to run when an ad is reused for a new ad request.
    }

    @Override
    public boolean isDirect()
    {
        return false;
    }

    @Override
    public void requestClose() {
        if (mDelegate != null) {
            mDelegate.onCreativeAdapterRequestClose(this);
        }
    }

    public String getComputedBidfloor() {
        return mAd == null ? null : mAd.getComputedBidfloor();
    }

    public boolean hasComputedBidfloor() {
        return mAd != null && mAd.hasComputedBidfloor();
    }

    public long getLineItemId() {
        return mAd == null ? 0 : mAd.getLineItemId();
    }

    public String getAdUnitFormat() {
        // Interstitial and Prestitial both map to "Interstitial", Rewarded to "Rewarded Video",
        // and any other slot type, Banner included, to null.
        switch(mAd.getAdSlotType()) {
            case Interstitial:
            case Prestitial:
                return "Interstitial";
            case Rewarded:
                return "Rewarded Video";
            default:
                return null;
        }
    }

    public Map<String, String> getTargetingParams(String providerId) {
        // Without a line item this gives an empty map, while the first-party variant below gives
        // null, so callers must handle the two differently.
        return mAd == null ? new HashMap<String, String>() : mAd.getTargetingParams(providerId);
    }

    public Map<String, String> getFirstPartyTargetingKeywords(String providerId) {
        return mAd == null ? null : mAd.getFirstPartyTargetingParams(providerId);
    }

    /**
     * Missing configuration or line item fields become 0 or "" via the getters; addCreativeId and
     * addAdUnitId are hooks that let subclasses change or add fields.
     */
    protected JSONObject populateCustomDataJson(String surfaceName) throws Exception {
        JSONObject customData = new JSONObject();

        customData.put(APP_ID, getAppId());
        customData.put(CLIENT_ID, getClientId());
        customData.put(SN_ID, getSnid());
        customData.put(ZID, getZid());
        customData.put(AD_SLOT_NAME, getAdSlotName());
        customData.put(LINE_ITEM_ID, getLineItemId());
        addCreativeId(customData);
        customData.put(IMPRESSION_ID, getImpressionId());
        customData.put(SURFACE_NAME, sanitizeString(surfaceName));
        addAdUnitId(customData);

        return customData;
    }

    protected void addCreativeId(JSONObject customData) throws Exception {
        customData.put(CREATIVE_ID, mAd == null ? 0 : mAd.getCreativeId());
    }

    /**
     * Method to add AdUnit ID to the JSON object as part of custom data to be used by a network like ironsource to report back.
     * @param customData JSONObject to populate the AdUnit ID for.
     */
    protected void addAdUnitId(JSONObject customData) throws Exception {
    }

    /**
     * Any failure while building or encoding is logged and gives null, so callers must allow for
     * custom data being absent.
     */
    protected String createCustomData(String surfaceName) {
        try {
            JSONObject customData = populateCustomDataJson(surfaceName);
            return encodeCustomDataJson(customData);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Failed to build custom data for Rewarded Ads " + this.getVic(), e);
            return null;
        }
    }

    protected String encodeCustomDataJson(JSONObject jsonData) {
        // The JSON is encoded as UTF-8 bytes, then as Base64 with NO_WRAP, so the result is one
        // line with no line breaks.
        return Base64.encodeToString(jsonData.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
