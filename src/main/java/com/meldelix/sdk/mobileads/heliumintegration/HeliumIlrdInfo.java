/*
 * Parses one impression-level revenue JSON object into typed fields, kept together with the
 * placement name it was reported for. All the work happens in the constructor: initialize reads
 * each key with a default, so a missing key gives an empty string or 0.0, and the getters only
 * return what was stored. With null JSON only the placement name is set, and every other getter
 * returns null, or 0.0 for revenue.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

/**
 * Helium ILRD
 */
public class HeliumIlrdInfo {
    private static final String LOG_TAG = HeliumIlrdInfo.class.getSimpleName();
    private static final String EMPTY_STRING = "";
    private String mPlacementName;

    // ILRD JSON fields
    private static final String NETWORK_NAME = "network_name";
    private static final String NETWORK_TYPE = "network_type";
    private static final String PRECISION = "precision";
    private static final String LINE_ITEM_NAME = "line_item_name";
    private static final String LINE_ITEM_ID = "line_item_id";
    private static final String NETWORK_PLACEMENT_ID = "network_placement_id";
    private static final String AD_REVENUE = "ad_revenue";
    private static final String CURRENCY_TYPE = "currency_type";
    private static final String COUNTRY = "country";
    private static final String PLACEMENT_TYPE = "placement_type";

    // ILRD data
    private String mNetworkName;
    private String mNetworkType;
    private String mPrecision;
    private String mLineItemName;
    private String mLineItemId;
    private String mNetworkPlacementId;
    /**
     * Defaults to 0.0 when the key is missing or its value cannot be read as a number.
     */
    private double mAdRevenue;
    private String mCurrencyType;
    private String mCountry;
    private String mPlacementType;

    public HeliumIlrdInfo(String placementName, JSONObject ilrdJson) {
        mPlacementName = placementName;
        initialize(ilrdJson);
    }

    public String getNetworkName() {
        return mNetworkName;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    public String getPrecision() {
        return mPrecision;
    }

    public String getLineItemName() {
        return mLineItemName;
    }

    public String getLineItemId() {
        return mLineItemId;
    }

    public String getNetworkPlacementId() {
        return mNetworkPlacementId;
    }

    public double getAdRevenue() {
        return mAdRevenue;
    }

    public String getCurrencyType() {
        return mCurrencyType;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getPlacementType() {
        return mPlacementType;
    }

    public String getPlacementName() {
        return mPlacementName;
    }

    private void initialize(JSONObject ilrdJson) {
        // Returning early leaves every data field at its Java default: null for strings and 0.0
        // for revenue.
        if (ilrdJson == null) {
            AdLog.e(LOG_TAG, "null ilrd json");
            return;
        }
        // The whole JSON is logged at debug level before any field is read.
        AdLog.d(LOG_TAG, "ilrdJson: " + ilrdJson );
        // optString turns non-string values such as numbers into their text form and uses the
        // empty default only when the key is absent.
        mNetworkName = ilrdJson.optString(NETWORK_NAME, EMPTY_STRING);
        mNetworkType = ilrdJson.optString(NETWORK_TYPE, EMPTY_STRING);
        mPrecision = ilrdJson.optString(PRECISION, EMPTY_STRING);
        mLineItemName = ilrdJson.optString(LINE_ITEM_NAME, EMPTY_STRING);
        mLineItemId = ilrdJson.optString(LINE_ITEM_ID, EMPTY_STRING);
        mNetworkPlacementId = ilrdJson.optString(NETWORK_PLACEMENT_ID, EMPTY_STRING);
        mAdRevenue = ilrdJson.optDouble(AD_REVENUE, 0.0);
        mCurrencyType = ilrdJson.optString(CURRENCY_TYPE, EMPTY_STRING);
        mCountry = ilrdJson.optString(COUNTRY, EMPTY_STRING);
        mPlacementType = ilrdJson.optString(PLACEMENT_TYPE, EMPTY_STRING);
    }
}
