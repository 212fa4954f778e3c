/*
 * Holds the identifiers of one ad impression attempt and converts them to and from JSON. One
 * constructor copies the slot, creative, line-item and provider fields from a LineItem, adds the
 * network, ad group, ad unit, surface and placement names passed in, and stamps the attempt time
 * as now. The other constructor rebuilds the same fields from JSON text under the shared key
 * constants. toString returns the JSON built by toJSONObject, so its output can be passed back to
 * the string constructor.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Date;

import org.json.JSONObject;

public class AdImpressionDetails {

    public static final String LOG_TAG = AdImpressionDetails.class.getSimpleName();

    /**
     * toJSONObject writes these keys and the string constructor reads them, so renaming one
     * changes the stored format in both directions.
     */
    private static final String KEY_IMPRESSION_ID = "impressionId";
    private static final String KEY_SLOT_NAME = "slotName";
    private static final String KEY_SLOT_TYPE = "slotType";
    private static final String KEY_CREATIVE_TYPE = "creativeType";
    private static final String KEY_LINE_ITEM_ID = "lineItemId";
    private static final String KEY_CREATIVE_ID = "creativeId";
    private static final String KEY_PROVIDER_ID = "providerId";
    private static final String KEY_NETWORK = "network";
    private static final String KEY_ATTEMPT_DATE = "attemptDate";
    private static final String KEY_AD_GROUP_ID = "adGroupId";
    private static final String KEY_AD_UNIT_ID = "adUnitId";
    private static final String KEY_AD_SURFACE_NAME = "surfaceName";
    private static final String KEY_NETWORK_PLACEMENT = "networkPlacement";

    private String mImpressionId;
    private String mSlotName;
    private LineItem.AdSlotType mSlotType;
    /**
     * Kept as the enum's toString text, so the JSON form reads back without an enum lookup.
     */
    private String mCreativeType;
    private long mLineItemId;
    private long mCreativeId;
    private String mProviderId;

    private String mNetwork;
    /**
     * Set to the construction time for LineItem input, or to the stored millisecond timestamp for
     * JSON input.
     */
    private Date mAttemptDate;
    private String mAdGroupId;
    private String mAdUnitId;

    private String mSurfaceName;
    private String mNetworkPlacement;

    public AdImpressionDetails(LineItem lineItem,
                               String network,
                               String adGroupId,
                               String adUnitId,
                               String surfaceName,
                               String networkPlacement) {
        // With a null LineItem every field keeps its default: references are null and IDs are 0.
        // toJSONObject then fails at the slot type, logs the error and returns only what it wrote
        // before that point.
        if (lineItem == null) {
            return;
        }

        mImpressionId = lineItem.getImpressionId();
        mSlotName = lineItem.getAdSlotName();
        mSlotType = lineItem.getAdSlotType();

        LineItem.AdCreativeType creativeType = lineItem.getAdCreativeType();
        // A null creative type leaves mCreativeType null instead of failing.
        if (creativeType != null) {
            mCreativeType = creativeType.toString();
        }

        mLineItemId = lineItem.getLineItemId();
        mCreativeId = lineItem.getCreativeId();
        mProviderId = lineItem.getProviderId();

        mNetwork = network;
        // The attempt time comes from this moment, not from the line item.
        mAttemptDate = new Date();
        mAdGroupId = adGroupId;
        mAdUnitId = adUnitId;

        mSurfaceName = surfaceName;
        mNetworkPlacement = networkPlacement;
    }

    public AdImpressionDetails(String jsonObject) {
        try {
            JSONObject json = new JSONObject(jsonObject);

            // A null fallback keeps absent keys null, which matches the defaults the LineItem
            // constructor leaves.
            mImpressionId = json.optString(KEY_IMPRESSION_ID, null);
            mSlotName = json.optString(KEY_SLOT_NAME, null);
            // Read back by the key toJSONObject writes; a missing slot type falls back to
            // Interstitial.
            mSlotType = LineItem.AdSlotType.getByKey(json.optString(KEY_SLOT_TYPE, LineItem.AdSlotType.Interstitial.getKey()));
            mCreativeType = json.optString(KEY_CREATIVE_TYPE, null);
            // optLong returns 0 for a missing or non-numeric ID.
            mLineItemId = json.optLong(KEY_LINE_ITEM_ID);
            mCreativeId = json.optLong(KEY_CREATIVE_ID);
            mProviderId = json.optString(KEY_PROVIDER_ID, null);
            mNetwork = json.optString(KEY_NETWORK, null);
            // A missing timestamp gives 0 ms, which is the epoch and not the current time.
            mAttemptDate = new Date(json.optLong(KEY_ATTEMPT_DATE));
            mAdGroupId = json.optString(KEY_AD_GROUP_ID, null);
            mAdUnitId = json.optString(KEY_AD_UNIT_ID, null);
            mSurfaceName = json.optString(KEY_AD_SURFACE_NAME, null);
            mNetworkPlacement = json.optString(KEY_NETWORK_PLACEMENT, null);

        } catch (Exception e) {
            // Text that is not valid JSON fails in the JSONObject constructor and leaves every
            // field at its default. The error is only logged, so callers still get an object
            // instead of an exception.
            Log.e(LOG_TAG, "Could not construct AdImpressionDetails from JSON string: " + e.getLocalizedMessage());
        }
    }

    @Override
    public String toString() {
        return String.valueOf(toJSONObject());
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        // The first put that throws ends the sequence, and the keys written before it stay in the
        // returned object.
        try {
            jsonObject.put(KEY_IMPRESSION_ID, mImpressionId);
            jsonObject.put(KEY_SLOT_NAME, mSlotName);
            jsonObject.put(KEY_SLOT_TYPE, mSlotType.getKey());
            jsonObject.put(KEY_CREATIVE_TYPE, mCreativeType);
            jsonObject.put(KEY_CREATIVE_ID, mCreativeId);
            jsonObject.put(KEY_LINE_ITEM_ID, mLineItemId);
            jsonObject.put(KEY_PROVIDER_ID, mProviderId);
            jsonObject.put(KEY_NETWORK, mNetwork);
            // Stored as epoch milliseconds, the form the string constructor turns back into a
            // Date.
            jsonObject.put(KEY_ATTEMPT_DATE, mAttemptDate.getTime());
            jsonObject.put(KEY_AD_GROUP_ID, mAdGroupId);
            jsonObject.put(KEY_AD_UNIT_ID, mAdUnitId);
            jsonObject.put(KEY_AD_SURFACE_NAME, mSurfaceName);
            jsonObject.put(KEY_NETWORK_PLACEMENT, mNetworkPlacement);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error creating JSON from AdImpressionDetails: " + e.getLocalizedMessage());
        }

        return jsonObject;
    }

    public String getImpressionId() {
        return mImpressionId;
    }

    public String getSlotName() {
        return mSlotName;
    }

    public LineItem.AdSlotType getSlotType() {
        return mSlotType;
    }

    public String getCreativeType() {
        return mCreativeType;
    }

    public long getLineItemId() {
        return mLineItemId;
    }

    public long getCreativeId() {
        return mCreativeId;
    }

    public String getProviderId() {
        return mProviderId;
    }

    public String getNetwork() {
        return mNetwork;
    }

    public Date getAttemptDate() {
        return mAttemptDate;
    }

    public String getAdGroupId() {
        return mAdGroupId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getSurfaceName() {
        return mSurfaceName;
    }

    public String getNetworkPlacement() {
        return mNetworkPlacement;
    }
}
