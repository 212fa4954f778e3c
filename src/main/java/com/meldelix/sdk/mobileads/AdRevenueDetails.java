/*
 * Holds one impression's revenue, precision and network name as final values, and builds a JSON
 * object from them under the three public keys; toString returns the text of that same object.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The revenue of one impression: its value, how precise it is, and the network that earned it.
 */
public class AdRevenueDetails {

    private static final String LOG_TAG = AdRevenueDetails.class.getSimpleName();

    public static final String KEY_REVENUE = "revenue";
    public static final String KEY_PRECISION = "precision";
    public static final String KEY_NETWORK_NAME = "networkName";

    private final Double mRevenue;
    private final String mPrecision;
    private final String mNetworkName;

    public AdRevenueDetails(Double revenue, String precision, String networkName) {
        mRevenue = revenue;
        mPrecision = precision;
        mNetworkName = networkName;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // Android's JSONObject.put removes the key when given null, so a null revenue leaves
            // it out. A NaN or infinite revenue throws, and the two puts below are then skipped
            // too, so the object comes back empty.
            json.put(KEY_REVENUE, mRevenue);
            json.put(KEY_PRECISION, mPrecision);
            json.put(KEY_NETWORK_NAME, mNetworkName);
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Unable to build revenue details: " + e.getMessage());
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
