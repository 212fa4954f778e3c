/*
 * Holds one reward claim for an incentivized ad together with its signatures, the provider payload
 * and its signature, and reporting details, and converts it to and from a JSON object keyed by the
 * names in Json. It is built either from explicit values or by parsing a JSON string, where slot
 * and impression values passed in by the caller take precedence over those in the JSON. After
 * construction the slot name, claim and claim signature are fixed. The provider payload pair, ids,
 * names, notification count and an in-progress flag can change through setters, and toJson writes
 * the current state back out so that its string form can be parsed again.
 */
package com.meldelix.sdk.mobileads.model;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class IncentivizedCredit {

    /**
     * Key names shared by the parsing constructor and toJson, so a toJsonString result parses back
     * with the same values for every field it writes.
     */
    public interface Json {
        static final String REWARD_CLAIM = "w2eRewardClaim";
        static final String REWARD_CLAIM_SIGNATURE = "w2eRewardClaimSignature";
        static final String PROVIDER_PAYLOAD = "w2eProviderPayload";
        static final String PROVIDER_PAYLOAD_SIGNATURE = "w2eProviderPayloadSignature";
        static final String SLOT_NAME = "name";
        static final String REPORTING_SLOT_NAME = "reportingAdSlotName";
        static final String IMPRESSION_ID = "impressionId";
        static final String NOTIFICATION_COUNT = "notificationCount";
        static final String LINEITEM_ID = "lineItemId";
        static final String CREATIVE_ID = "creativeId";
        static final String SURFACE_NAME = "surfaceName";
    }

    private final String mAdSlotName;
    private String mReportingAdSlotName;
    private Long lineItemId;
    private Long creativeId;
    private String mImpressionId;
    private int mNotificationCount = 0;
    private final String mRewardClaim;
    private final String mRewardClaimSignature;

    private String mProviderPayload;
    private String mProviderSignature;

    private String mSurfaceName;

    /**
     * Not written by toJson, so an object rebuilt from JSON always starts with this flag false.
     */
    private boolean mExpValidationReqInProgress = false;

    public IncentivizedCredit(String adSlotName, String rewardClaim, String rewardClaimSignature,
                              String providerPayload, String providerPayloadSignature) {
        mAdSlotName = adSlotName;
        // The reporting name defaults to the slot name until setReportingAdSlotName changes it.
        mReportingAdSlotName = mAdSlotName;
        mRewardClaim = rewardClaim;
        mRewardClaimSignature = rewardClaimSignature;

        mProviderPayload = providerPayload;
        mProviderSignature = providerPayloadSignature;
    }

    public IncentivizedCredit(String json) throws JSONException {
        this(json, null, null);
    }

    /**
     * optString returns an empty string rather than null for a missing key, so every string field
     * set here except the surface name is non-null. A missing notificationCount reads as 0.
     */
    public IncentivizedCredit(String json, String overrideAdSlot, String overrideImpressionId) throws JSONException {
        final JSONObject obj = new JSONObject(json);

        mRewardClaim = obj.optString(Json.REWARD_CLAIM);
        mRewardClaimSignature = obj.optString(Json.REWARD_CLAIM_SIGNATURE);

        mProviderPayload = obj.optString(Json.PROVIDER_PAYLOAD);
        mProviderSignature = obj.optString(Json.PROVIDER_PAYLOAD_SIGNATURE);

        // An override that is null or empty falls back to the JSON value; for example,
        // overrideAdSlot "" with name "home" in the JSON gives slot "home".
        if (TextUtils.isEmpty(overrideAdSlot)) {
            overrideAdSlot = obj.optString(Json.SLOT_NAME);
        }
        mAdSlotName = overrideAdSlot;

        String reportingSlotName = obj.optString(Json.REPORTING_SLOT_NAME);
        // An empty reporting name falls back to the chosen slot name, including an override, so
        // reportingAdSlotName "" with slot "home" reports as "home".
        mReportingAdSlotName = TextUtils.isEmpty(reportingSlotName) ? overrideAdSlot : reportingSlotName;

        if (TextUtils.isEmpty(overrideImpressionId)) {
            overrideImpressionId = obj.optString(Json.IMPRESSION_ID);
        }
        mImpressionId = overrideImpressionId;

        mNotificationCount = obj.optInt(Json.NOTIFICATION_COUNT);

        // The ids stay null when their key is absent. getLong throws JSONException if the value
        // can't be read as a long, which fails the whole parse.
        if (obj.has(Json.LINEITEM_ID)) {
            lineItemId = obj.getLong(Json.LINEITEM_ID);
        }
        if (obj.has(Json.CREATIVE_ID)) {
            creativeId = obj.getLong(Json.CREATIVE_ID);
        }

        final String surfaceName = obj.optString(Json.SURFACE_NAME);
        // A missing or empty surface name is stored as null.
        mSurfaceName = TextUtils.isEmpty(surfaceName)? null: obj.optString(Json.SURFACE_NAME);
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public Long getCreativeId() {
        return creativeId;
    }

    public String getImpressionId() {
        return mImpressionId;
    }

    public Long getLineItemId() {
        return lineItemId;
    }

    public int getNotificationCount() {
        return mNotificationCount;
    }

    public String getProviderPayload() {
        return mProviderPayload;
    }

    public String getProviderPayloadSignature() {
        return mProviderSignature;
    }

    public String getReportingAdSlotName() {
        return mReportingAdSlotName;
    }

    public String getRewardClaim() {
        return mRewardClaim;
    }

    public String getRewardClaimSignature() {
        return mRewardClaimSignature;
    }

    public String getSurfaceName() { return mSurfaceName; }

    /**
     * Checks for null only, so empty strings produced by the JSON constructor pass.
     */
    public boolean hasRequiredFields() {
        return mAdSlotName != null
                && mRewardClaim != null
                && mRewardClaimSignature != null
                && mProviderPayload != null
                && mProviderSignature != null;
    }

    /**
     * Pre-increment, so the returned value is the new count; starting from 0, the first call
     * returns 1.
     */
    public int incrementNotificationCount() {
        return ++mNotificationCount;
    }

    public boolean isExpValidationReqInProgress() {
        return mExpValidationReqInProgress;
    }

    public void setCreativeId(Long c) {
        this.creativeId = c;
    }

    public void setExpValidationReqInProgress(boolean progress) {
        this.mExpValidationReqInProgress = progress;
    }

    public void setImpressionId(String impressionId) {
        this.mImpressionId = impressionId;
    }

    public void setLineItemId(Long li) {
        this.lineItemId = li;
    }

    public void setNotificationCount(int notificationCount) {
        this.mNotificationCount = notificationCount;
    }

    public void setReportingAdSlotName(String reportingName) {
        this.mReportingAdSlotName = reportingName;
    }

    public void setSurfaceName(String surfaceName) {
        this.mSurfaceName = surfaceName;
    }

    /**
     * The claim, signatures, payload, slot, impression id and count are written every time.
     * Surface and reporting names are written only when non-empty, ids only when non-null, and the
     * in-progress flag never.
     */
    public JSONObject toJson() {
        JSONObjectBuilder builder = new JSONObjectBuilder();
        builder.put(Json.REWARD_CLAIM, getRewardClaim());
        builder.put(Json.REWARD_CLAIM_SIGNATURE, getRewardClaimSignature());
        builder.put(Json.PROVIDER_PAYLOAD, getProviderPayload());
        builder.put(Json.PROVIDER_PAYLOAD_SIGNATURE, getProviderPayloadSignature());
        builder.put(Json.SLOT_NAME, getAdSlotName());
        builder.put(Json.IMPRESSION_ID, getImpressionId());
        builder.put(Json.NOTIFICATION_COUNT, getNotificationCount());
        if(!TextUtils.isEmpty(getSurfaceName())) {
            builder.put(Json.SURFACE_NAME, getSurfaceName());
        }

        if (!TextUtils.isEmpty(mReportingAdSlotName)) {
            builder.put(Json.REPORTING_SLOT_NAME, mReportingAdSlotName);
        }

        if (!Objects.isNull(getLineItemId())) {
            builder.put(Json.LINEITEM_ID, getLineItemId().longValue());
        }

        if (!Objects.isNull(getCreativeId())) {
            builder.put(Json.CREATIVE_ID, getCreativeId().longValue());
        }
        return builder.getJSONObject();
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Replaces the payload and its signature together so the two stay a matching pair.
     */
    public void updateProviderPayload(String payload, String signature) {
        mProviderPayload = payload;
        mProviderSignature = signature;
    }

}
