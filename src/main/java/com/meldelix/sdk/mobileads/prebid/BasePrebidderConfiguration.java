/*
 * Shared setup for per-bidder prebid configurations driven by an EOS assignment. The helpers form
 * a pipeline. initializeFromEOS checks the assignment and reads the mode flags. parseContextJson
 * parses the 'context' variable, and loadPrebidJsonConfig picks the array for the current mediator
 * type. setupPrebidData then turns each array element into PrebidConfigData through the subclass's
 * createConfigData. The result is a map keyed by ad unit that is either fully built, with mEnabled
 * set, or null when the array is empty or any element is invalid or unparsable.
 */
package com.meldelix.sdk.mobileads.prebid;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.eos.EOSAssignment;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BasePrebidderConfiguration provides a common interface for retrieving Prebid configuration data
 * for different SSPs (supply side platforms)
 */
public abstract class BasePrebidderConfiguration implements PrebidderConfiguration {
    /**
     * Null until setupPrebidData succeeds, and set back to null by any failure there;
     * getConfigData returns this same map, so callers must handle null.
     */
    protected Map<String, PrebidConfigData> mPrebidData;
    protected boolean mSingleRequestMode;
    protected boolean mRetryFailuresInSingleRequestMode;
    protected boolean mEnabled;

    protected abstract PrebidConfigData createConfigData(JSONObject adUnitUrlMap) throws JSONException;

    protected abstract String getLogTag();

    /**
     * Returns false when there is no assignment or it lacks 'context', and true otherwise.
     * Boolean.parseBoolean gives false for null or any value other than 'true', so both modes
     * default to off.
     */
    protected boolean initializeFromEOS(EOSAssignment assignment) {
        if (assignment == null) {
            AdLog.d(getLogTag(), "No EOS assignment provided for " + getBidderName());
            return false;
        }

        if (!assignment.variableExists("context")) {
            AdLog.d(getLogTag(), "Failed to set up " + getBidderName() + " Prebid Configuration - 'context' does not exist in EOS assignment");
            return false;
        }

        AdLog.d(getLogTag(), "Setting up " + getBidderName() + " Prebid Configuration");

        mSingleRequestMode = Boolean.parseBoolean(assignment.getVariable("singleRequestMode"));
        mRetryFailuresInSingleRequestMode = Boolean.parseBoolean(assignment.getVariable("retryFailuresInSingleRequestMode"));

        return true;
    }

    @Override
    public Map<String, PrebidConfigData> getConfigData() {
        return mPrebidData;
    }

    @Override
    public boolean isEnabled() { return mEnabled; }

    @Override
    public boolean isSingleRequestMode() { return mSingleRequestMode; }

    protected JSONArray loadPrebidJsonConfig(JSONObject configContext) {
        if (configContext == null) return null;

        try {
            // The array key is the mediator type's enum name in lower case; a missing key or a
            // non-array value throws JSONException, and the method returns null.
            JSONArray prebidArray = configContext.getJSONArray((MeldelixAdsManager.getInstance().getMediatorType().name().toLowerCase()));
            return prebidArray;
        } catch (JSONException e) {
            AdLog.w(getLogTag(), "Failed to get configContext");
        }

        return null;
    }

    /**
     * Returns null when the 'context' text is not a valid JSON object.
     */
    protected JSONObject parseContextJson(EOSAssignment assignment) {
        JSONObject configContext;
        try {
            configContext = new JSONObject(assignment.getVariable("context"));
        } catch (JSONException e) {
            AdLog.e(getLogTag(), "Failed to encode json object", e);
            return null;
        }

        return configContext;
    }

    protected void setupPrebidData(JSONArray arrData, String error_category) {
        mPrebidData = new HashMap<>();

        // A missing or empty array counts as a failure: the map ends up null and mEnabled is left
        // unchanged.
        if (arrData == null || arrData.length() == 0) {
            MeldelixAdsManager.makeTrackCall("ads_prebid", "initialize_library", "failed", "zade: config-data missing", error_category, null, null, null);
            mPrebidData = null;
            return;
        }

        final int length = arrData.length();

        for (int i = 0; i < length; ++i) {
            try {

                JSONObject obj = arrData.getJSONObject(i);
                PrebidConfigData configData = createConfigData(obj);

                // createConfigData runs before isValidConfigData, so a subclass may build data for
                // an element that is then rejected.
                if (configData != null && isValidConfigData(obj)) {
                    String adUnitKey = obj.getString("ad_unit");
                    // For duplicates the first entry wins: with two elements whose ad_unit is
                    // "banner", the first is stored, the second only triggers a warning, and
                    // loading continues.
                    if (!mPrebidData.containsKey(adUnitKey)) {
                        mPrebidData.put(adUnitKey, configData);
                    } else {
                        MeldelixAdsManager.makeTrackCall("ads_prebid", "initialize_library", "warning",
                            "zade: duplicate adUnit entry", error_category, null, null, null);
                    }
                } else {
                    // If we have invalid config data, wipe out any other valid data we might already have,
                    // so we don't end up mixing and matching data between configs
                    MeldelixAdsManager.makeTrackCall("ads_prebid", "initialize_library", "failed",
                        "zade: config-data invalid", error_category, null, null, null);
                    mPrebidData = null;
                    return;
                }
            } catch (JSONException e) {
                MeldelixAdsManager.makeTrackCall("ads_prebid", "initialize_library", "failed",
                    "zade: config-data parsing exception", error_category, null, null, null);
                mPrebidData = null;
                return;
            }
        }

        // Reached only after every element was either stored or skipped as a duplicate; this is
        // the only place mEnabled becomes true.
        mEnabled = true;
    }

    /**
     * getString and getInt throw JSONException when a field is missing or cannot be converted, and
     * setupPrebidData treats that as a parsing failure. Zero height or width passes; negative
     * values fail.
     */
    private boolean isValidConfigData(JSONObject obj) throws JSONException {
        String shortName = obj.getString("name");
        String adUnit = obj.getString("ad_unit");
        int height = obj.getInt("height");
        int width = obj.getInt("width");
        return !TextUtils.isEmpty(shortName)
            && !TextUtils.isEmpty(adUnit)
            && height >= 0
            && width >= 0;
    }

    @Override
    public boolean shouldRetryFailuresInSingleRequestMode() {
        return mRetryFailuresInSingleRequestMode;
    }
}
