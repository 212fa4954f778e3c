package com.meldelix.sdk.mobileads.prebid;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.eos.EOSAssignment;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prebidder configuration for RAD, set up from an EOS assignment.
 */
public class RadPrebidderConfiguration extends BasePrebidderConfiguration {
    private static final String LOG_TAG =
        RadPrebidderConfiguration.class.getSimpleName();

    private String mServerUrl;
    private String mAccountId;
    private RadPrebidderTargeting mTargeting;

    /**
     * Prebidding constructor.
     * @param eosAssignment The EOS assignment response.
     */
    public RadPrebidderConfiguration(final EOSAssignment eosAssignment) {
        // If this returns false, all necessary data could not be found
        // so we don't even proceed any further.
        if (!initializeFromEOS(eosAssignment)) {
            // Returning early leaves server URL, account ID and targeting null, and their getters
            // return null.
            return;
        }

        // Parse the EOS response and store some of the basic values.
        mServerUrl = eosAssignment.getVariable(SERVER_URL_KEY);
        mAccountId = eosAssignment.getVariable(ACCOUNT_ID_KEY);
        mTargeting = new RadPrebidderTargeting(eosAssignment.getJSONObject(TARGETING_KEY));

        final JSONArray configJson = loadPrebidJsonConfig(parseContextJson(eosAssignment));
        // Account "123" gives the key "rad:123"; a null account gives "rad:null".
        setupPrebidData(configJson, "rad:" + mAccountId);
        AdLog.d(LOG_TAG, "Finished setting up RAD Prebid Configuration");
    }

    @Override
    protected PrebidConfigData createConfigData(final JSONObject config) throws JSONException {
        // Any missing or mistyped field throws JSONException, so this entry yields no config data.
        final String adPlacementName = config.getString("name");
        final String adUnitId = config.getString("ad_unit");
        final String configId = config.getString("config_id");
        final int height = config.getInt("height");
        final int width = config.getInt("width");
        // Checked after all fields are read, so a missing field throws before an empty config_id
        // returns null.
        if (TextUtils.isEmpty(configId)) {
            return null;
        }

        return new RadPrebidConfigData(adPlacementName, adUnitId, configId, height, width);
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public String getBidderName() {
        return PrebidConstants.BidderType.RAD.getKey();
    }

    /** Gets the server URL for Rad from EOS. */
    public String getServerUrl() {
        return mServerUrl;
    }

    /** Gets the account ID for Rad for EOS. */
    public String getAccountId() {
        return mAccountId;
    }

    public RadPrebidderTargeting getTargeting() {
        return mTargeting;
    }
}
