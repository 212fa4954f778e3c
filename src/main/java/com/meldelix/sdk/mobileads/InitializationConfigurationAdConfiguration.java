/*
 * Copies ad settings from an initialization config into the shared memory and persistent config
 * stores, first when the configuration starts and again on each config update. Each run uses the
 * stored JSON once and then drops it, so a repeated call without a new config does nothing.
 */
package com.meldelix.sdk.mobileads;

import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

public class InitializationConfigurationAdConfiguration extends BaseAdConfiguration {
    private JSONObject mInitConfig;

    private static final String XPROMO_CONFIG_GAMES_KEY_ANDROID = "launchMappings_android";

    public InitializationConfigurationAdConfiguration(HandlerThread handlerThread, JSONObject initConfig) {
        super(handlerThread);
        mInitConfig = initConfig;
    }

    @Override
    protected void postStart() {
        updateConfigurations();
    }

    @Override
    public void onInitializationConfigUpdate(JSONObject initConfig) {
        mInitConfig = initConfig;
        updateConfigurations();
    }

    private void updateConfigurations() {
        if(mInitConfig == null) {
            return;
        }

        JSONObject persistedAdConfig = new JSONObject();

        for (ConfigKeys entry : ConfigKeys.values()) {
            try {
                // JSONObject.get throws for an absent key, so a missing key is logged and skipped,
                // leaving any earlier memory value in place and omitting it from the persisted
                // payload.
                Object value = mInitConfig.get(entry.getKey());
                mMemoryConfig.put(entry.getKey(), value);
                persistedAdConfig.put(entry.getKey(), value);
            } catch (JSONException e) {
                AdLog.d(LOG_TAG, String.format("Failed to retrieve adconfig %s", entry.getKey()));
            }
        }

        saveConfigPayload(persistedAdConfig, mPersistentConfig);

        JSONObject persistedXpromoConfig = new JSONObject();

        try {
            // The Android-specific mappings are stored under the generic launchMappings key in
            // both stores.
            Object value = mInitConfig.get(XPROMO_CONFIG_GAMES_KEY_ANDROID);
            mMemoryConfig.put("launchMappings", value);
            persistedXpromoConfig.put("launchMappings", value);
        } catch (JSONException e) {
            AdLog.d(LOG_TAG, String.format("Failed to store retrieve xpromoconfig"));
        }

        saveConfigPayload(persistedXpromoConfig, mXPromoPersistentConfig);

        updateMemoryThresholdSettings();
    
        if (isDevelopmentModeEnabled()) {
            DevelopmentModeController.start();
        }

        clearInitConfig();
    }

    private void clearInitConfig() {
        mInitConfig = null;
    }
}
