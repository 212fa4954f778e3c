/*
 * Builds the Amazon (APS) bidder configuration from an EOS assignment. The constructor lets the
 * base class initialize from the assignment and stops early if that reports failure. Otherwise it
 * reads the context JSON and takes the app key from it. Only when a key is found does it load the
 * prebid entries and pass them to setupPrebidData, along with "amazon:" followed by the key. Each
 * entry becomes an AmazonPrebidConfigData through createConfigData, which gives every entry the
 * same app key.
 */
package com.meldelix.sdk.mobileads.prebid;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.eos.EOSAssignment;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPrebidderConfiguration extends BasePrebidderConfiguration {
    private static final String LOG_TAG = "AmazonPrebidderConfiguration";

    private String mAmazonAppKey;

    public AmazonPrebidderConfiguration(EOSAssignment assignment) {
        if (!initializeFromEOS(assignment)) {
            return;
        }

        JSONObject contextJson = parseContextJson(assignment);
        mAmazonAppKey = loadAmazonAppKey(contextJson);

        // Without an app key no entries are set up, because each entry would otherwise carry a
        // null app id.
        if (mAmazonAppKey != null) {
            JSONArray prebidJson = loadPrebidJsonConfig(contextJson);
            setupPrebidData(prebidJson, "amazon:" + mAmazonAppKey);
        }
        AdLog.d(LOG_TAG, "Finished setting up Amazon Prebid Configuration");
    }

    /**
     * Returns null for a missing context or a missing "amazon_app_key", and the constructor then
     * skips entry setup.
     */
    private String loadAmazonAppKey(JSONObject contextJson) {
        if (contextJson == null) {
            return null;
        }

        try {
            return contextJson.getString("amazon_app_key");
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Failed to get amazonAppKey");
            return null;
        }
    }

    @Override
    protected PrebidConfigData createConfigData(JSONObject config) throws JSONException {
        // A missing name, ad unit, uuid, height or width throws JSONException to the caller rather
        // than returning null.
        String adPlacementName = config.getString(PrebidConstants.NAME_KEY);
        String adUnitId = config.getString(PrebidConstants.AD_UNIT_KEY);
        String amazonUuId = config.getString(PrebidConstants.AMAZON_UUID_KEY);
        int adHeight = config.getInt(PrebidConstants.HEIGHT_KEY);
        int adWidth = config.getInt(PrebidConstants.WIDTH_KEY);

        // Entries without an Amazon slot uuid are not usable
        if (TextUtils.isEmpty(amazonUuId)) {
            return null;
        }

        return new AmazonPrebidConfigData(adPlacementName, adUnitId, mAmazonAppKey, amazonUuId, adHeight, adWidth);
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public String getBidderName() {
        return PrebidConstants.BidderType.APS.getKey();
    }

    public String getAmazonAppKey() {
        return mAmazonAppKey;
    }
}
