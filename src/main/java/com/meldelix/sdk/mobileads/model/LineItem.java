/*
 * Builds ad line items from a JSON ad-slot response and exposes their parsed settings to the rest
 * of the SDK. The static factories create one LineItem per entry in the slot's line item array.
 * Each item first gets slot-level settings in the constructor, then reward eligibility,
 * incentivization and localization from the slot. Then come the line item's own fields and its
 * first creative, whose ad slot overrides are applied last on top of the slot values. Many
 * settings accept either a plain value or an array whose first object carries a value or trigger
 * field, and small nested-lookup helpers resolve both forms. After parsing, most fields are read
 * through getters, while a few public methods change the attempted-load flag, the ids, the
 * reporting slot name, the slot type or the overrides.
 */
package com.meldelix.sdk.mobileads.model;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.expression.Expression;
import com.meldelix.sdk.mobileads.expression.ExpressionSerializer;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.targetingparam.TargetingParamItem;
import com.meldelix.sdk.mobileads.model.targetingparam.TargetingParamSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineItem {

    /**
     * Rotation cap used when the slot JSON has no rotation cap key.
     */
    private static final int DEFAULT_ROTATION_CAP = 0;

    /**
     * Toast duration used when neither the slot JSON nor the override JSON supplies one.
     */
    private static final int DEFAULT_TOAST_DURATION = 5;

    /**
     * Default key fed to the nested trigger lookup, so a missing rotation behaviour resolves to
     * None.
     */
    private static final RotationBehaviour DEFAULT_ROTATION_BEHAVIOUR = RotationBehaviour.None;

    /**
     * Maps the sub type string of a content entry to a family used by getSubTypeAdCreativeType;
     * keys are matched case-sensitively.
     */
    private static enum DAPContentType {
        PNG("png"),
        JPEG("jpeg"),
        GIF("gif"),
        HTML("html");

        private final String mJsonValue;

        private DAPContentType(String jsonValue) {
            mJsonValue = jsonValue;
        }

        public String getKey() {
            return mJsonValue;
        }

        /**
         * Scans the constants in order and returns null for an unmatched or null key, which the
         * caller skips.
         */
        public static DAPContentType getByKey(String key) {
            for (DAPContentType contentType : DAPContentType.values()) {
                if (contentType.getKey().equals(key)) {
                    return contentType;
                }
            }
            return null;
        }
    }

    /**
     * Caps default to 0 when the line item JSON omits them.
     */
    private long mEventCap;
    private long mEventDailyCap;

    private boolean mRewardCreative = false;        // Indicates if creative of this LineItem is rewarded or not.

    private boolean mCloseAdOnClickthrough;

    private long mImpressionCap;

    private String mRequestId;
    private String mImpressionId;

    private double mCPM;

    private int mPriority;
    private int mLineItemId;

    /**
     * Null when the line item has no client targeting object, which hasClientTargeting reports.
     */
    private Expression mClientTargeting;

    private String mProviderId;
    private String mIncentivizedActivityId;
    /**
     * Keyed by provider id; each entry yields the key-value pairs merged by getTargetingParams.
     */
    private Map<String, TargetingParamItem> mFirstPartyTargetingParam;
    private Map<String, TargetingParamItem> mThirdPartyTargetingParam;

    private String mSlotName;
    /**
     * Never null after the constructor runs on non-null JSON, since RotationBehaviour.getByKey
     * falls back to None.
     */
    private RotationBehaviour mRotationBehaviour;
    private int mRotationCap;
    private int mCloseDelay;
    private int mLoadTimeout;
    private int mProviderTimeout;

    private boolean mIsClickThroughEnabled;

    /**
     * The initial 0 survives only when the constructor returns early on null JSON; otherwise it is
     * read from the slot JSON with -1 as default.
     */
    private int mRotationInterval = 0;
    /**
     * Null when the slot JSON's type string matches no AdSlotType key; overrides then leave it
     * null.
     */
    private AdSlotType mType;

    /**
     * Starts equal to the slot name and is changed only through setReportingAdSlotName.
     */
    private String mReportingAdSlotName;
    /**
     * Filled by parseCreative and never cleared, so each object should have its creative parsed
     * once.
     */
    private final ArrayList<AdContent> mAdContents = new ArrayList<>();

    private int mCreativeId;
    private AdCreativeType mCreativeType;
    private String mRedirectURL;
    private int mDuration;
    /**
     * Filled alongside mAdContents by parseCreative, in JSON array order.
     */
    private final ArrayList<String> mTrackingUrls = new ArrayList<>();

    /**
     * Stays null for items built by getAdsWithRequestId unless the item is incentivized.
     */
    private IncentivizedCredit mIncentivizedCredit;
    private IncentivizedReward mIncentivizedReward;

    private int mPrestitialLoadInterval;
    private int mPrecacheTTL;

    /**
     * Raw first object of the localization array, kept alongside the derived string map so
     * getWatchToEarnLocalizedValue can read from it.
     */
    private JSONObject       mIncentivizedLocalizationJsonObject;
    private Map<String, String> mIncentivizedLocalizationMap;
    private int                 mToastDuration;

    private boolean mInternalFeaturesAccess;

    /**
     * Set by onAttemptedLoad and cleared by resetAttemptedLoad or by a request id override.
     */
    private boolean mHasAttemptedLoad;

    private boolean mUseThirdPartyRefreshRate;

    /**
     * True when the computed bidfloor key exists in the line item JSON, even if its value is JSON
     * null.
     */
    private boolean mHasComputedBidfloor;
    private String mComputedBidfloor;
    private boolean mExcludeFromDynamicBidfloorComputations;
    /**
     * Boxed so a missing or JSON-null expression id stays null rather than 0.
     */
    private Long mBidfloorEvaluationExpressionId;

    /**
     * Builds a single line item from one JSON object that holds both the slot fields and the line
     * item fields. Throws JSONException when requestId, name, id, impressionId, priority or
     * creatives is missing. The supplied credit is assigned after parsing, so it replaces any
     * credit built from overrides, and the parsing step does not set its impression id.
     */
    public static LineItem getAdForCreativeAdapter(JSONObject bundleObject, IncentivizedCredit incentCreditData) throws JSONException {
        if (bundleObject == null) {
            return null;
        }
        String requestId = bundleObject.getString(AdSlotJson.REQUEST_ID);
        LineItem bundle = new LineItem(bundleObject, requestId);
        parseLineItemAndCreatives(bundle, bundleObject);
        bundle.mIncentivizedCredit = incentCreditData;
        return bundle;
    }

    /**
     * Copies slot-level settings from the slot JSON; with null JSON it returns at once and leaves
     * every field at its Java default. Integer settings read -1 when absent, except rotation cap
     * and toast duration, which use the class defaults.
     */
    public LineItem (JSONObject bundleObject, String requestId) throws JSONException {
        if (bundleObject == null) {
            return;
        }
        mRequestId = requestId;
        // getString throws JSONException when the name key is missing, so a slot without a name
        // cannot be parsed.
        mSlotName = bundleObject.getString(AdSlotJson.NAME);
        // by default the reporting adslotname equals to the adslotname. It can be set to
        // an override value later
        mReportingAdSlotName = mSlotName;
        // The key here is the singular rotationInterval; overrides use the plural
        // rotationIntervals and rotationCaps keys instead.
        mRotationInterval = bundleObject.optInt(AdSlotJson.ROTATION_INTERVAL, -1);
        mRotationBehaviour = RotationBehaviour.getByKey(optStringFromNestedTrigger(bundleObject, AdSlotJson.ROTATION_BEHAVIOUR, DEFAULT_ROTATION_BEHAVIOUR.getKey()));
        mPrestitialLoadInterval = bundleObject.optInt(AdSlotJson.PRESTITIAL_LOAD_INTERVAL, -1);
        mRotationCap = bundleObject.optInt(AdSlotJson.ROTATION_CAP, DEFAULT_ROTATION_CAP);
        // optString yields an empty string for a missing type, which matches no key, so mType
        // becomes null.
        mType = AdSlotType.getByKey(bundleObject.optString(AdSlotJson.TYPE));
        mCloseDelay = bundleObject.optInt(AdSlotJson.INTERSTITIAL_CLOSE_DELAY, -1);
        mLoadTimeout = bundleObject.optInt(AdSlotJson.LOAD_TIMEOUT, -1);
        mProviderTimeout = optIntFromNestedValue(bundleObject, AdSlotJson.PROVIDER_TIMEOUT, -1);
        mToastDuration = optIntFromNestedValue(bundleObject, AdSlotJson.TOAST_DURATION, DEFAULT_TOAST_DURATION);
        // Passing the field itself as default means a missing flag leaves it false on a new
        // object.
        mIsClickThroughEnabled = optBooleanFromNestedValue(bundleObject, AdSlotJson.CLICK_THROUGH_ENABLED, mIsClickThroughEnabled);
        mPrecacheTTL = optIntFromNestedValue(bundleObject, AdSlotJson.PRECACHE_TTL, -1);
    }

    /**
     * Returns the first object of an array-valued key, or null when the key is missing, not an
     * array or empty, or when its first element is not an object.
     */
    private JSONObject getFirstTargetingObject(JSONObject json, String key) {
        JSONArray targetingArray = json.optJSONArray(key);
        if (targetingArray != null && targetingArray.length() > 0) {
            return targetingArray.optJSONObject(0);
        }
        return null;
    }

    /**
     * Prefers the trigger field of the first array element, otherwise reads the key as a plain
     * string. For rotationBehaviour, both [{"trigger":"impression"}] and "impression" give
     * "impression"; when the key is absent the default none is returned.
     */
    private String optStringFromNestedTrigger(JSONObject json, String key, String defaultValue) {
        JSONObject object = getFirstTargetingObject(json, key);
        if (object != null && object.has(AdSlotJson.TRIGGER)) {
            return object.optString(AdSlotJson.TRIGGER, defaultValue);
        }
        return json.optString(key, defaultValue);
    }

    /**
     * Prefers the value field of the first array element, otherwise reads the key as a plain
     * number. For example, providerTimeout [{"value":3000}] gives 3000 and providerTimeout 5000
     * gives 5000. [{"other":1}] falls through to optInt on an array, which yields the default.
     */
    private int optIntFromNestedValue(JSONObject json, String key, int defaultValue) {
        JSONObject targetingObject = getFirstTargetingObject(json, key);
        if (targetingObject != null && targetingObject.has(AdSlotJson.VALUE)) {
            return targetingObject.optInt(AdSlotJson.VALUE, defaultValue);
        }
        return json.optInt(key, defaultValue);
    }

    /**
     * Uses the same lookup order as optIntFromNestedValue, returning the default when neither form
     * holds a boolean.
     */
    private boolean optBooleanFromNestedValue(JSONObject json, String key, boolean defaultValue) {
        JSONObject targetingObject = getFirstTargetingObject(json, key);
        if (targetingObject != null && targetingObject.has(AdSlotJson.VALUE)) {
            return targetingObject.optBoolean(AdSlotJson.VALUE, defaultValue);
        }
        return json.optBoolean(key, defaultValue);
    }

    /**
     * Requires mIncentivizedLocalizationJsonObject to be set first; copies every key of that
     * object into a string map through getWatchToEarnLocalizedValue.
     */
    private Map<String, String> createWatchToEarnLocalizationMap() {
        if (mIncentivizedLocalizationJsonObject == null) { // if there is no W2E loc
            // map in lineItem, simply return null.
            return null;
        }

        HashMap<String, String> localizationMap = new HashMap<>();
        Iterator<String> keys = mIncentivizedLocalizationJsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = getWatchToEarnLocalizedValue(key);
            localizationMap.put(key, value);
        }

        return localizationMap;
    }

    /**
     * Creates one LineItem per element of the lineItems array, each starting from the same slot
     * JSON, and returns an empty list when the array is missing. Order matters: reward eligibility
     * must be set before parseIncentivization because isIncentivized reads it. Creatives are
     * parsed last so their overrides win over slot values and the credit receives the impression
     * id.
     */
    public static List<LineItem> getAdsWithRequestId(JSONObject jsonObject, String requestId) throws JSONException {
        List<LineItem> lineItems = new ArrayList<LineItem>();

        JSONArray lineItemsJson = jsonObject.optJSONArray(AdSlotJson.LINE_ITEMS);
        if (lineItemsJson != null) {
            for (int i = 0; i < lineItemsJson.length(); i++) {
                // Constructed from the slot object, not the line item element, so every item
                // shares the slot-level settings before its own overrides.
                LineItem lineItem = new LineItem(jsonObject, requestId);
                JSONObject lineItemJson = lineItemsJson.getJSONObject(i);

                parseRewardEligibility(lineItem, lineItemJson);
                parseIncentivization(lineItem, jsonObject);
                // Runs for every item, so non-incentivized items also get the slot's localization
                // map.
                parseLocalizationMap(lineItem, jsonObject);
                parseLineItemAndCreatives(lineItem, lineItemJson);
                lineItems.add(lineItem);
            }
        }
        return lineItems;
    }

    /**
     * Replaces the localization object and map only when the array exists and its first element is
     * an object; otherwise earlier values stay.
     */
    private static void parseLocalizationMap(LineItem lineItem, JSONObject jsonObject) {
        if (jsonObject.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP) != null && jsonObject.optJSONArray
                (AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0) != null) {
            lineItem.mIncentivizedLocalizationJsonObject = jsonObject.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0);
            lineItem.mIncentivizedLocalizationMap = lineItem.createWatchToEarnLocalizationMap();
        }
    }

    /**
     * Reads the incentivized flag of the first creative only; getJSONArray throws when creatives
     * is missing, and an empty array leaves the flag false.
     */
    private static void parseRewardEligibility(LineItem lineItem, JSONObject bundleObject) throws JSONException {
        if (bundleObject == null) {
            throw new JSONException("line item json is null");
        }
        JSONArray creativesJson = bundleObject.getJSONArray(LineItemJson.CREATIVES);
        if (creativesJson != null && creativesJson.length() > 0) {
            lineItem.mRewardCreative = creativesJson.getJSONObject(0).optBoolean(CreativeJson.INCENTIVIZED, false);
        }
    }

    /**
     * For an incentivized item, builds the credit, activity id, reward and localization from
     * slot-level w2e keys; missing string keys become empty strings through optString.
     * Non-incentivized items are left untouched.
     */
    private static void parseIncentivization(LineItem lineItem, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new JSONException("json response is null");
        }

        // May be called once for every line item.
        if (lineItem.isIncentivized()) {
            lineItem.mIncentivizedCredit = new IncentivizedCredit(lineItem.mSlotName,
                    jsonObject.optString(AdSlotJson.W2E_REWARD_CLAIM),
                    jsonObject.optString(AdSlotJson.W2E_REWARD_CLAIM_SIGNATURE),
                    jsonObject.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD),
                    jsonObject.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD_SIGNATURE)
            );

            lineItem.mIncentivizedActivityId = jsonObject.optString(AdSlotJson.W2E_ACTIVITY_ID);
            // Only the first object of the rewards array is used; without one the reward stays
            // null.
            if (jsonObject.optJSONArray(AdSlotJson.W2E_REWARD) != null && jsonObject.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0) != null) {
                JSONObject rewardJson = jsonObject.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0);
                lineItem.mIncentivizedReward = new IncentivizedReward(
                        rewardJson.optString(IncentivizedRewardJson.TYPE),
                        rewardJson.optString(IncentivizedRewardJson.VALUE),
                        rewardJson.optString(IncentivizedRewardJson.VALIDITY),
                        rewardJson.optString(IncentivizedRewardJson.VALIDITYSIGNATURE)
                );
            }
            if (jsonObject.optJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP) != null && jsonObject.getJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0) != null) {
                lineItem.mIncentivizedLocalizationJsonObject = jsonObject.getJSONArray(AdSlotJson.W2E_LOCALIZATION_MAP).optJSONObject(0);
                lineItem.mIncentivizedLocalizationMap = lineItem.createWatchToEarnLocalizationMap();
            }
        }
    }

    /**
     * Reads the line item fields, then parses only the first creative and applies its ad slot
     * overrides. The id, impressionId, priority and creatives keys are required and throw
     * JSONException when missing.
     */
    private static void parseLineItemAndCreatives(LineItem lineItem, JSONObject bundleObject) throws
            JSONException {
        lineItem.mLineItemId = bundleObject.getInt(LineItemJson.ID);
        lineItem.mImpressionId = bundleObject.getString(LineItemJson.IMPRESSION_ID);
        lineItem.mClientTargeting =
                ExpressionSerializer
                        .fromJson(bundleObject.optJSONObject(LineItemJson.CLIENT_TARGETING));
        lineItem.mThirdPartyTargetingParam =
                new TargetingParamSerializer()
                        .fromJSON(bundleObject.optJSONObject(LineItemJson.THIRD_PARTY_TARGETING));
        lineItem.mFirstPartyTargetingParam =
                new TargetingParamSerializer()
                        .fromJSON(bundleObject.optJSONObject(LineItemJson.FIRST_PARTY_TARGETING));
        // Caps and CPM default to 0 when absent.
        lineItem.mImpressionCap = bundleObject.optLong(LineItemJson.IMPRESSION_CAP, 0L);
        lineItem.mEventCap = bundleObject.optLong(LineItemJson.EVENT_CAP, 0L);
        lineItem.mEventDailyCap = bundleObject.optLong(LineItemJson.EVENT_DAILY_CAP, 0L);
        lineItem.mPriority = bundleObject.getInt(LineItemJson.PRIORITY);
        lineItem.mCPM = bundleObject.optDouble(LineItemJson.CPM, 0);

        // parse the computed bidfloor
        lineItem.mHasComputedBidfloor = bundleObject.has(LineItemJson.COMPUTED_BIDFLOOR);
        // isNull is true both for a missing key and for JSON null, so either gives a null bidfloor
        // string.
        lineItem.mComputedBidfloor = !bundleObject.isNull(LineItemJson.COMPUTED_BIDFLOOR)
                ? bundleObject.getString(LineItemJson.COMPUTED_BIDFLOOR)
                : null;

        // parse the attribute indicating if the Line Item needs to be excluded from demand dynamic bidfloor calculations
        lineItem.mExcludeFromDynamicBidfloorComputations = bundleObject.has(
                LineItemJson.EXCLUDE_FROM_DEMAND_DYNAMIC_BIDFLOOR_CALCULATIONS)
                && bundleObject.getBoolean(LineItemJson.EXCLUDE_FROM_DEMAND_DYNAMIC_BIDFLOOR_CALCULATIONS);

        // parse the expression to use for evaluating the computed bidfloor. this might be sent as null
        lineItem.mBidfloorEvaluationExpressionId = !bundleObject.isNull(
                LineItemJson.COMPUTED_BIDFLOOR_EVALUATION_EXPRESSION_ID)
                ? bundleObject.getLong(LineItemJson.COMPUTED_BIDFLOOR_EVALUATION_EXPRESSION_ID)
                : null;

        // at present we have the one creative assumption in place here
        JSONArray adCreativeJson = bundleObject.getJSONArray(LineItemJson.CREATIVES);
        // An empty creatives array skips creative parsing, leaving creative id 0, creative type
        // null and no contents.
        if (adCreativeJson != null && adCreativeJson.length() > 0) {
            // assuming 1 creative per line item for now
            JSONObject creativeResponse = adCreativeJson.getJSONObject(0);
            lineItem.parseCreative(creativeResponse);
            // Overrides run after parseCreative, so they apply on top of the slot values already
            // copied by the constructor.
            lineItem.setOverridesIfPresent(creativeResponse.optJSONObject(CreativeJson
                    .AD_SLOT_OVERRIDES));
        }

        // Runs after the overrides because setOverridesIfPresent may replace the credit object;
        // setting the impression id here reaches the final credit.
        if (lineItem.getIncentivizedCredit() != null) {
            lineItem.getIncentivizedCredit().setImpressionId(lineItem.getImpressionId());
        }
    }

    /**
     * Reads the creative fields and appends its contents and tracking URLs to the item's lists.
     * The id and type keys are required, and a type string matching no AdCreativeType leaves the
     * type null. A missing redirect stays null and a missing duration becomes -1.
     */
    private void parseCreative(JSONObject creativeJson) throws JSONException {
        if (creativeJson == null) {
            throw new JSONException("creative json is null");
        }
        mCreativeId = creativeJson.getInt(CreativeJson.ID);
        mCreativeType = AdCreativeType.getByKey(creativeJson.getString(CreativeJson.TYPE));
        mRedirectURL = creativeJson.optString(CreativeJson.REDIRECT, null);
        mDuration = creativeJson.optInt(CreativeJson.DURATION, -1);
        mProviderId = creativeJson.optString(CreativeJson.PROVIDER_ID);
        mInternalFeaturesAccess = creativeJson.optBoolean(CreativeJson.INTERNAL_FEATURES_ACCESS,
                false);
        mCloseAdOnClickthrough = creativeJson.optBoolean(CreativeJson.CLOSE_AD_ON_CLICKTHROUGH
                , false);
        mUseThirdPartyRefreshRate = creativeJson.optBoolean(CreativeJson.USE_THIRD_PARTY_REFRESH_RATE, false);

        JSONArray contentsJson = creativeJson.optJSONArray(CreativeJson.CONTENTS);
        if (contentsJson != null) {
            int contentsJsonLength = contentsJson.length();
            for (int i = 0; i < contentsJsonLength; i++) {
                // getJSONObject throws when an element is not an object, aborting the whole parse.
                JSONObject contentJson = contentsJson.getJSONObject(i);
                AdContent content = new AdContent(contentJson);
                mAdContents.add(content);
            }
        }
        JSONArray trackingUrlsJson = creativeJson.optJSONArray(CreativeJson.TRACKING_URLS);
        if (trackingUrlsJson != null) {
            int trackingUrlsJsonLength = trackingUrlsJson.length();
            for (int i = 0; i < trackingUrlsJsonLength; i++) {
                mTrackingUrls.add(trackingUrlsJson.getString(i));
            }
        }
    }

    /**
     * Applies creative-level overrides, where each setting keeps its current value when the
     * override JSON lacks it, so null JSON changes nothing. Rotation interval and cap use the
     * plural keys. For incentivized items the credit is rebuilt field by field, each field falling
     * back to the previous credit's value, or to an empty string when no credit existed.
     */
    public void setOverridesIfPresent(JSONObject overrideJSON) {
        if (overrideJSON != null) {
            // For example, a current interval of 30 with override rotationIntervals [{"value":60}]
            // gives 60; without the key it stays 30.
            mRotationInterval = optIntFromNestedValue(overrideJSON, AdSlotJson.ROTATION_INTERVALS, getRotationInterval());
            mRotationBehaviour = RotationBehaviour.getByKey(optStringFromNestedTrigger(overrideJSON, AdSlotJson.ROTATION_BEHAVIOUR, getRotationBehaviour().getKey()));
            mRotationCap = optIntFromNestedValue(overrideJSON, AdSlotJson.ROTATION_CAPS, getRotationCap());

            // The ad slot type is only overridden when one is already set.
            if (getAdSlotType() != null) {
                // A present type key matching no AdSlotType sets the type to null.
                mType = AdSlotType.getByKey(overrideJSON.optString(AdSlotJson.TYPE, getAdSlotType().getKey()));
            }
            mCloseDelay = overrideJSON.optInt(AdSlotJson.INTERSTITIAL_CLOSE_DELAY, getInterstitialCloseDelay());
            mLoadTimeout = overrideJSON.optInt(AdSlotJson.LOAD_TIMEOUT, getLoadTimeout());
            mProviderTimeout = optIntFromNestedValue(overrideJSON, AdSlotJson.PROVIDER_TIMEOUT, getProviderTimeout());
            mToastDuration = optIntFromNestedValue(overrideJSON, AdSlotJson.TOAST_DURATION, getToastDuration());
            mIsClickThroughEnabled = optBooleanFromNestedValue(overrideJSON, AdSlotJson.CLICK_THROUGH_ENABLED, isClickThroughEnabled());
            mPrecacheTTL = optIntFromNestedValue(overrideJSON, AdSlotJson.PRECACHE_TTL, getPrecacheTTL());

            // Replaces the localization only when the override carries its own localization array.
            parseLocalizationMap(this,overrideJSON);

            // Checked after the type override, so an override to rewarded makes the item
            // incentivized here.
            if(isIncentivized()) {
                if (mIncentivizedCredit == null) {
                    // The empty placeholder lets the getters below supply fallbacks without a null
                    // credit.
                    mIncentivizedCredit = new IncentivizedCredit(mSlotName, "", "", "", "");
                }
                // Builds a new object from the slot name and four strings, so anything set on the
                // old credit, such as a reporting slot name or impression id, is not carried over
                // unless set again.
                mIncentivizedCredit = new IncentivizedCredit(mSlotName,
                        overrideJSON.optString(AdSlotJson.W2E_REWARD_CLAIM,
                                getIncentivizedCredit().getRewardClaim()),
                        overrideJSON.optString(AdSlotJson.W2E_REWARD_CLAIM_SIGNATURE,
                                getIncentivizedCredit().getRewardClaimSignature()),
                        overrideJSON.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD,
                                getIncentivizedCredit().getProviderPayload()),
                        overrideJSON.optString(AdSlotJson.W2E_PROVIDER_PAYLOAD_SIGNATURE,
                                getIncentivizedCredit().getProviderPayloadSignature())
                );

                // Falls back to the current activity id, which may be null.
                mIncentivizedActivityId = overrideJSON.optString(AdSlotJson.W2E_ACTIVITY_ID, getW2EActivityId());
                if(overrideJSON.optJSONArray(AdSlotJson.W2E_REWARD) != null && overrideJSON.optJSONArray
                        (AdSlotJson.W2E_REWARD).optJSONObject(0) != null) {
                    JSONObject rewardJson = overrideJSON.optJSONArray(AdSlotJson.W2E_REWARD).optJSONObject(0);
                    mIncentivizedReward = new IncentivizedReward(rewardJson.optString(IncentivizedRewardJson.TYPE),
                            rewardJson.optString(IncentivizedRewardJson.VALUE),
                            rewardJson.optString(IncentivizedRewardJson.VALIDITY),
                            rewardJson.optString(IncentivizedRewardJson.VALIDITYSIGNATURE)
                    );
                }
            }
        }
    }

    public String getRequestId() {
        return mRequestId;
    }

    // Replaces the request id and impression id and clears the attempted-load flag.
    public void overrideRequestIdAndResetAttemptedLoad(String requestId) {
        mRequestId = requestId;
        mImpressionId = requestId;
        resetAttemptedLoad();
    }

    public String getImpressionId() {
        return mImpressionId;
    }

    public int getRotationInterval() {
        return mRotationInterval;
    }

    public RotationBehaviour getRotationBehaviour(){
        return mRotationBehaviour;
    }

    public int getPrestitialLoadInterval() {
        return mPrestitialLoadInterval;
    }

    public int getRotationCap() {
        return mRotationCap;
    }

    public AdSlotType getAdSlotType() {
        return mType;
    }

    @Deprecated
    public void setAdSlotType(AdSlotType adSlotType) {
        mType = adSlotType;
    }

    public AdCreativeType getAdCreativeType() {
        return mCreativeType;
    }

    /**
     * Picks the creative type from the first content entry of class CONTENT whose sub type is
     * known: png, jpeg or gif give Image and html gives Rich. Entries with other sub types are
     * skipped, and when none match the parsed creative type is returned, which may be null.
     */
    public AdCreativeType getSubTypeAdCreativeType() {
        List<AdContent> adContentList = getAdContents();
        for (AdContent adContent : adContentList) {
            if (AdContent.ContentClass.CONTENT.equals(adContent.getContentClass())) {
                DAPContentType sdkAdType = DAPContentType.getByKey(adContent.getSubType());
                if (sdkAdType == null) {
                    continue;
                }
                switch (sdkAdType) {
                    case PNG:
                    case JPEG:
                    case GIF:
                        return AdCreativeType.Image;
                    case HTML:
                        return AdCreativeType.Rich;
                    default:
                    // by default continue
                }
            }
        }
        return mCreativeType;
    }

    public int getInterstitialCloseDelay() {
        return mCloseDelay;
    }

    public int getLoadTimeout() {
        return mLoadTimeout;
    }

    public int getProviderTimeout() {
        return mProviderTimeout;
    }

    public boolean isClickThroughEnabled() {
        return mIsClickThroughEnabled;
    }

    public boolean hasInternalFeaturesAccess() {
        return mInternalFeaturesAccess;
    }

    public long getImpressionCap() {
        return mImpressionCap;
    }

    public long getEventCap() {
        return mEventCap;
    }

    public long getEventDailyCap() {
        return mEventDailyCap;
    }

    public boolean shouldCloseOnClickthrough() {
        return mCloseAdOnClickthrough;
    }

    /**
     * Normalizes an empty provider id to null, since optString yields an empty string when the key
     * is missing.
     */
    public String getProviderId() {
        return mProviderId != null && mProviderId.length() > 0 ? mProviderId : null;
    }

    public Map<String, TargetingParamItem> getThirdPartyTargeting() {
        return mThirdPartyTargetingParam;
    }

    public Map<String, TargetingParamItem> getFirstPartyTargeting() {
        return mFirstPartyTargetingParam;
    }

    public Map<String, String> getFirstPartyTargetingParams(String providerId) {
        return getTargetingParams(providerId, true);
    }

    public Map<String, String> getTargetingParams(String providerId) {
        return getTargetingParams(providerId, false);
    }

    /**
     * Merges the first-party pairs for the provider and, unless firstPartyOnly, the third-party
     * pairs added second, so a third-party value wins on a shared key. For example, first
     * {"k":"a"} and third {"k":"b"} give {"k":"b"}. Returns an empty map, never null, when nothing
     * matches.
     */
    public Map<String, String> getTargetingParams(String providerId, boolean firstPartyOnly) {
        Map<String, String> params = new HashMap<>();
        // add first party
        Map<String, String> firstPartyTargetingParams = getCustomTargetingKeyValuePairs(
                getFirstPartyTargeting(), providerId);
        if(firstPartyTargetingParams != null) {
            params.putAll(firstPartyTargetingParams);
        }
        // add 3rd party
        if (!firstPartyOnly) {
            Map<String, String> thirdPartyParams = getCustomTargetingKeyValuePairs(
                    getThirdPartyTargeting(), providerId);
            if (thirdPartyParams != null) {
                params.putAll(thirdPartyParams);
            }
        }
        return params;
    }

    /**
     * Looks up the entry for the given key, a provider id or mediator name, returning null when
     * the map or the entry is absent.
     */
    private Map<String, String> getCustomTargetingKeyValuePairs(Map<String, TargetingParamItem>
                                                                        targetingParamItemMap,
                                                                String key) {
        if (targetingParamItemMap == null) {
            return null;
        }
        TargetingParamItem targetingParamItem = targetingParamItemMap.get(key);
        if (targetingParamItem != null) {
            return targetingParamItem.getTargetingKeyValuePairs();
        }
        return null;
    }

    public String getAdSlotName() {
        return mSlotName;
    }

    public String getReportingAdSlotName() {
        return mReportingAdSlotName;
    }

    public IncentivizedCredit getIncentivizedCredit() {
        return mIncentivizedCredit;
    }

    public IncentivizedReward getIncentivizedReward() {
        return mIncentivizedReward;
    }

    public List<String> getTrackingUrls() {
        return mTrackingUrls;
    }

    public long getCreativeId() {
        return mCreativeId;
    }

    public long getLineItemId() {
        return mLineItemId;
    }

    public String getRedirectURL() {
        return mRedirectURL;
    }

    /**
     * Returns -1 when the creative had no duration.
     */
    public long getDuration() {
        return mDuration;
    }

    public double getCPM() {
        return mCPM;
    }

    public int getPriority() {
        return mPriority;
    }

    public List<AdContent> getAdContents() {
        return mAdContents;
    }

    public int getToastDuration() {
        return mToastDuration;
    }

    /**
     * Reads from the raw localization object; returns null when no localization was parsed or the
     * key is missing.
     */
    public String getWatchToEarnLocalizedValue(String key) {
        JSONObject jsonObject = getWatchToEarnLocalizationMapJson();
        if (jsonObject == null) {
            return null;
        }
        return jsonObject.optString(key, null);
    }

    public Map<String, String> getWatchToEarnLocalizationMap() {
        return mIncentivizedLocalizationMap;
    }

    public JSONObject getWatchToEarnLocalizationMapJson() {
        return mIncentivizedLocalizationJsonObject;
    }

    public Expression getClientTargeting() {
        return mClientTargeting;
    }

    public boolean hasClientTargeting() {
        return getClientTargeting() != null;
    }

    public boolean hasAttemptedLoad() {
        return mHasAttemptedLoad;
    }

    public void onAttemptedLoad() {
        mHasAttemptedLoad = true;
    }

    public void resetAttemptedLoad() {
        mHasAttemptedLoad = false;
    }

    public String getW2EActivityId() {
        return mIncentivizedActivityId;
    }

    /**
     * True when the first creative is flagged incentivized or the slot type is Rewarded; overrides
     * can change the type and so this result.
     */
    public boolean isIncentivized() {
        return mRewardCreative || mType == AdSlotType.Rewarded;
    }

    public int getPrecacheTTL() {
        return mPrecacheTTL;
    }

    /**
     * A computed bidfloor key takes precedence even when its value is null, in which case null is
     * returned with no fallback. Otherwise, for one mediator type only, it reads a fixed key from
     * the third-party targeting entry named after that mediator and returns it when non-empty.
     */
    public String getBidFloor() {
        if (hasComputedBidfloor()) {
            return getComputedBidfloor();
        } else {
            // Depends on the ads manager singleton being available when this is called.
            MediatorType sdkname = MeldelixAdsManager.getInstance().getMediatorType();
            if (sdkname == MediatorType.APPLOVIN) {
                Map<String, String> params = getCustomTargetingKeyValuePairs(getThirdPartyTargeting()
                        , sdkname.toString());
                if (params != null) {
                    String floor = params.get("jC7Fp");
                    if (!TextUtils.isEmpty(floor)) {
                        return floor;
                    }
                }
            }
            return null;
        }
    }

    public String getComputedBidfloor() {
        return mComputedBidfloor;
    }

    public boolean excludeFromDynamicBidfloorComputations() {
        return mExcludeFromDynamicBidfloorComputations;
    }

    public Long getBidfloorEvaluationExpressionId() {
        return mBidfloorEvaluationExpressionId;
    }

    public boolean hasComputedBidfloor() {
        return mHasComputedBidfloor;
    }

    /**
     * Returns null when hasAdContent is false.
     */
    public AdContent getFirstAdContent() {
        if (hasAdContent()) {
            return getAdContents().get(0);
        } else {
            return null;
        }
    }

    /**
     * Cmp and MediationDebugger count as having content even with an empty list; the list itself
     * is never null because the field is final and initialized.
     */
    public boolean hasAdContent() {
        return AdCreativeType.Cmp.equals(getAdCreativeType()) || AdCreativeType.MediationDebugger.equals(getAdCreativeType())
                || getAdContents() != null && getAdContents().size() > 0;
    }

    public boolean getUseThirdPartyRefreshRate() {
        return mUseThirdPartyRefreshRate;
    }

    /**
     * Propagates the new name to the current credit; a credit created later through
     * setOverridesIfPresent does not inherit it.
     */
    public void setReportingAdSlotName(String reportingAdSlotName) {
        mReportingAdSlotName = reportingAdSlotName;

        if (mIncentivizedCredit != null) {
            mIncentivizedCredit.setReportingAdSlotName(reportingAdSlotName);
        }
    }

    /**
     * Uses the same three fields as equals, so items from different line items with the same
     * creative in the same slot are equal and hash alike. For creative id 7 with null type and
     * null slot name: 31*1+7=38, then 31*38=1178, then 31*1178=36518.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mCreativeId;
        result = prime * result + ((mCreativeType == null) ? 0 : mCreativeType.hashCode());
        result = prime * result + ((mSlotName == null) ? 0 : mSlotName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LineItem other = (LineItem) obj;
        if (mCreativeId != other.mCreativeId) {
            return false;
        }
        // Identity comparison is enough because the creative types are enum constants.
        if (mCreativeType != other.mCreativeType) {
            return false;
        }
        if (mSlotName == null) {
            if (other.mSlotName != null) {
                return false;
            }
        } else if (!mSlotName.equals(other.mSlotName)) {
            return false;
        }
        return true;
    }

    /**
     * Unlike the other lookup enums, getByKey never returns null: unknown or null keys map to
     * None.
     */
    public enum RotationBehaviour {
        None("none"),
        Impression("impression");

        private final String mKey;

        RotationBehaviour(String key) {
            mKey=key;
        }

        public static RotationBehaviour getByKey(String key){
            for (RotationBehaviour rotationBehaviour : RotationBehaviour.values()) {
                if (rotationBehaviour.getKey().equals(key)) {
                    return rotationBehaviour;
                }
            }
            return None;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Keys are case-sensitive and partly mixed case, matching the JSON type strings; getByKey
     * returns null for no match, and Unknown is returned only for the literal key unknown.
     */
    public enum AdSlotType {
        Banner("banner"),
        Interstitial("interstitial"),
        Prestitial("prestitial"),
        Rewarded("rewarded"),
        CustomContent("customcontent"),
        DynamicAdPlacement("dynamicAdPlacement"),
        MeldelixInGame("meldelixInGame"),
        Configuration("zacConfiguration"),
        Unknown("unknown");

        private final String mKey;

        AdSlotType(String key) {
            mKey = key;
        }

        public static AdSlotType getByKey(String key) {
            for (AdSlotType adSlotType : AdSlotType.values()) {
                if (adSlotType.getKey().equals(key)) {
                    return adSlotType;
                }
            }
            return null;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Keys are upper case; getByKey returns null for any other string, so lower-case type strings
     * do not match.
     */
    public enum AdCreativeType {
        Image("IMAGE"),
        Video("VIDEO"),
        Rich("RICH"),
        ThirdParty("THIRDPARTY"),
        Dap("DAP"),
        DapWithFullscreenAd("DAP_WITH_FULLSCREEN_AD"),
        Configuration("ZAC_CONFIGURATION"),
        /**
         * Internal creative type for a CMP; counts as having ad content without any contents.
         */
        Cmp("CMP"),
        /**
         * Creative type for the mediation debugger; counts as having ad content without any contents.
         */
        MediationDebugger("MEDIATION_DEBUGGER");

        private String mKey;

        AdCreativeType(String key) {
            mKey = key;
        }

        public static AdCreativeType getByKey(String key) {
            for (AdCreativeType adCreativeType : AdCreativeType.values()) {
                if (adCreativeType.getKey().equals(key)) {
                    return adCreativeType;
                }
            }
            return null;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * Field names inside the first object of the w2eRewards array.
     */
    private interface IncentivizedRewardJson {
        String TYPE = "type";
        String VALUE = "value";
        String VALIDITY = "validity";
        String VALIDITYSIGNATURE = "validitySignature";
    }

    /**
     * Keys expected inside the localization object; this class copies them generically and reads
     * none by name.
     */
    public interface W2ELocalizationMapJson {
        String CONFIRM_DISMISS_MSG = "confirmDismissMessage";
        String CONFIRM_DISMISS_STOP_BUTTON = "confirmDismissStopButton";
        String CONFIRM_DISMISS_RESUME_BUTTON = "confirmDismissResumeButton";
    }

    /**
     * Keys of a creative object inside the creatives array, including the nested adSlotOverrides
     * object.
     */
    public interface CreativeJson {
        String ID = "id";
        String DURATION = "duration";
        String REDIRECT = "redirect";
        String CONTENTS = "contents";
        String TYPE = "type";
        String TRACKING_URLS = "trackingURLs";
        String PROVIDER_ID = "providerId";
        String INTERNAL_FEATURES_ACCESS = "internalFeaturesAccess";
        String AD_SLOT_OVERRIDES = "adSlotOverrides";
        String CLOSE_AD_ON_CLICKTHROUGH = "closeAdOnClickthrough";
        String INCENTIVIZED = "incentivized";
        String USE_THIRD_PARTY_REFRESH_RATE = "useThirdPartyRefreshRate";
    }

    /**
     * Keys of a line item object; 3pTargeting and 1pTargeting hold the per-provider targeting
     * maps.
     */
    public interface LineItemJson {
        String ID = "id";
        String IMPRESSION_ID = "impressionId";
        String IMPRESSION_CAP = "impressionCap";
        String EVENT_CAP = "eventCap";
        String EVENT_DAILY_CAP = "eventDailyCap";
        String CPM = "cpm";
        String PRIORITY = "priority";
        String CLIENT_TARGETING = "clientTargeting";
        String CREATIVES = "creatives";
        String THIRD_PARTY_TARGETING = "3pTargeting";
        String FIRST_PARTY_TARGETING = "1pTargeting";
        String COMPUTED_BIDFLOOR = "computedBidfloor";
        String EXCLUDE_FROM_DEMAND_DYNAMIC_BIDFLOOR_CALCULATIONS = "excludeFromDynamicBidfloorCalculations";
        String COMPUTED_BIDFLOOR_EVALUATION_EXPRESSION_ID = "computedBidfloorEvaluationExpressionId";
    }

    /**
     * Keys read from the slot JSON and from creative override objects; value and trigger are the
     * field names inside the first element of array-valued settings.
     */
    public interface AdSlotJson {
        String PRESTITIAL_LOAD_INTERVAL = "prestitialLoadInterval";
        String ROTATION_INTERVAL = "rotationInterval";
        String ROTATION_BEHAVIOUR = "rotationBehaviour";
        String ROTATION_CAP = "rotationCap";
        String INTERSTITIAL_CLOSE_DELAY = "interstitialCloseDelay";
        String LOAD_TIMEOUT = "loadTimeout";
        String PROVIDER_TIMEOUT = "providerTimeout";
        String CLICK_THROUGH_ENABLED = "clickThroughEnabled";
        String TYPE = "type";
        String NAME = "name";
        String REQUEST_ID = "requestId";
        String LINE_ITEMS = "lineItems";
        String ROTATION_INTERVALS = "rotationIntervals";
        String ROTATION_CAPS = "rotationCaps";
        String W2E_REWARD_CLAIM = "w2eRewardClaim";
        String W2E_REWARD_CLAIM_SIGNATURE = "w2eRewardClaimSignature";
        String W2E_PROVIDER_PAYLOAD = "w2eProviderPayload";
        String W2E_PROVIDER_PAYLOAD_SIGNATURE = "w2eProviderPayloadSignature";
        String W2E_ACTIVITY_ID = "w2eActivityId";
        String W2E_REWARD = "w2eRewards";
        String W2E_LOCALIZATION_MAP = "w2eLocalizationMaps";
        String TOAST_DURATION = "toastDuration";
        String PRECACHE_TTL = "precacheTTL";
        String VALUE = "value";
        String TRIGGER = "trigger";
    }
}
