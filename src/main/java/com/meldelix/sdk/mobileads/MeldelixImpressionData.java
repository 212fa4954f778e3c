/*
 * Bundles one impression's details and optional revenue details for delegate callbacks. It keeps
 * two JSON views: a legacy object holding only publisher_revenue, built once at construction, and
 * a structured object built on each toJSONObject call. toString uses the structured one.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixImpressionData {

    /**
     * Uses the tracker's class name, so these warnings appear under the tracker's log tag.
     */
    private static final String LOG_TAG = MeldelixAdsImpressionTracker.class.getSimpleName();

    public static final String IMPRESSION_SOURCE_MELDELIX = "meldelix";
    public static final String PUBLISHER_REVENUE = "publisher_revenue";

    public static final String KEY_IMPRESSION_DETAILS = "impressionDetails";
    public static final String KEY_REVENUE_DETAILS = "revenueDetails";

    private final AdImpressionDetails mAdImpressionDetails;
    private final AdRevenueDetails mAdRevenueDetails;
    private final JSONObject mImpressionData;

    public MeldelixImpressionData(final Double revenue,
                               final String precision,
                               final String networkName,
                               final AdImpressionDetails adImpressionDetails) {

        mAdImpressionDetails = adImpressionDetails;

        // A null revenue leaves no revenue details, so getAdRevenueDetails returns null and
        // toJSONObject omits revenueDetails.
        mAdRevenueDetails = (revenue != null) ? new AdRevenueDetails(revenue, precision, networkName) : null;

        mImpressionData = new JSONObject();
        try {
            // org.json removes a key whose value is null, so a null revenue leaves
            // publisher_revenue absent. A NaN or infinite revenue makes put throw, which is logged
            // and leaves the object empty.
            mImpressionData.put(PUBLISHER_REVENUE, revenue);
        } catch (JSONException jsonException) {
            AdLog.w(LOG_TAG, "Unable to put json field:" + PUBLISHER_REVENUE + jsonException);
        }
    }

    public AdImpressionDetails getAdImpressionDetails() {
        return mAdImpressionDetails;
    }

    public AdRevenueDetails getAdRevenueDetails() {
        return mAdRevenueDetails;
    }


    @Deprecated
    public JSONObject getImpressionData() {
        // Returns the stored instance itself, so changes made by a caller show in later calls.
        return mImpressionData;
    }

    /**
     * @deprecated provider id from {@link #getAdImpressionDetails()} should be used instead
     * @return source provider id same as {@link #getAdImpressionDetails()}.getProviderId()
     */
    @Deprecated
    public String getSource() {
        return (mAdImpressionDetails != null) ? mAdImpressionDetails.getProviderId() : null;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null value removes the key, so either field may be missing from the result.
            jsonObject.put(KEY_IMPRESSION_DETAILS, mAdImpressionDetails);
            jsonObject.put(KEY_REVENUE_DETAILS, mAdRevenueDetails);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Error creating JSON from MeldelixImpressionData: " +
                    e.getLocalizedMessage());
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // Builds a new JSON object on every call rather than caching one.
        return String.valueOf(toJSONObject());
    }
}
