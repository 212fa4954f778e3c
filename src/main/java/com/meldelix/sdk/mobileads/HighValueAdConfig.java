package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.eos.EOSAssignment;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Represents the configuration for the high value ad (HVA) feature.
 * This class is responsible for parsing the configuration from EOSAssignment
 * and providing access to the ad type specific configuration.
 */
public class HighValueAdConfig {
    public static class AdTypeConfig {
        private static final String CPM_THRESHOLD_KEY = "cpmThreshold";
        private final BigDecimal mCpmThreshold;

        private AdTypeConfig(BigDecimal cpmThreshold) {
            mCpmThreshold = cpmThreshold;
        }

        public BigDecimal getCpmThreshold() {
            return mCpmThreshold;
        }

        /**
         * A missing threshold defaults to "0"; a non-numeric value makes BigDecimal throw, which
         * parseAdTypeConfig catches and turns into a skipped config.
         */
        static AdTypeConfig fromJson(JSONObject jsonObject) {
            BigDecimal cpmThreshold = new BigDecimal(jsonObject.optString(CPM_THRESHOLD_KEY, "0"));
            return new AdTypeConfig(cpmThreshold);
        }
    }

    /**
     * Each constant links an ad slot type to the variable name holding its JSON config; currently
     * only rewarded.
     */
    public enum AdTypeEosKey {
        REWARDED(LineItem.AdSlotType.Rewarded, "rewarded"),
        ;

        private final LineItem.AdSlotType mAdSlotType;
        private final String mEosKey;
        AdTypeEosKey(LineItem.AdSlotType adSlotType, String eosKey) {
            mAdSlotType = adSlotType;
            mEosKey = eosKey;
        }
        public LineItem.AdSlotType getAdSlotType() {
            return mAdSlotType;
        }
        public String getEosKey() {
            return mEosKey;
        }
    }

    private static final String LOG_TAG = HighValueAdConfig.class.getSimpleName();
    private final Map<LineItem.AdSlotType, AdTypeConfig> mConfigs;

    /**
     * Private constructor. Only call from fromEosAssignment()
     *
     * @param configs A map containing ad type specific configurations.
     */
    private HighValueAdConfig(Map<LineItem.AdSlotType, AdTypeConfig> configs) {
        // Wrapped unmodifiable so the parsed configuration cannot change after construction.
        mConfigs = Collections.unmodifiableMap(configs);
    }

    /**
     * Gets the CPM THRESHOLD for a given ad type.
     *
     * @param adSlotType The ad type to get the CPM THRESHOLD as LineItem.AdSlotType.
     * @return The CPM THRESHOLD for the specified ad type, or BigDecimal.ZERO if not found.
     */
    public BigDecimal getCpmThreshold(LineItem.AdSlotType adSlotType) {
        // Ad types with no entry get BigDecimal.ZERO, the same value as an entry with no threshold
        // key.
        AdTypeConfig adTypeConfig = mConfigs.get(adSlotType);
        return adTypeConfig != null ? adTypeConfig.getCpmThreshold() : BigDecimal.ZERO;
    }

    /**
     * Creates a HighValueAdConfig instance from an EOSAssignment.
     *
     * @param eosAssignment The EOSAssignment containing the HVA configuration.
     * @return A HighValueAdConfig instance, or null if the configuration is missing,
     * disabled, or invalid.
     */
    public static HighValueAdConfig fromEosAssignment(EOSAssignment eosAssignment) {
        // Returns null, not an empty config, when disabled, so callers can tell "off" from "on
        // with no thresholds".
        if (eosAssignment == null || !eosAssignment.eosAssignmentEnabled()) {
            AdLog.d(LOG_TAG, "HighValueAd configuration is disabled or assignment is null");
            return null;
        }

        Map<String, String> variables = eosAssignment.getVariables();
        if (variables == null) {
            AdLog.d(LOG_TAG, "HighValueAd configuration variables are null");
            return null;
        }

        try {
            Map<LineItem.AdSlotType, AdTypeConfig> configMap = new HashMap<>();
            for (AdTypeEosKey adTypeEosKey : AdTypeEosKey.values()) {
                String jsonString = variables.get(adTypeEosKey.getEosKey());
                // A missing or unparsable entry is simply absent from the map; one bad type does
                // not discard the others.
                if (jsonString != null) {
                    AdTypeConfig adTypeConfig = parseAdTypeConfig(jsonString);
                    if (adTypeConfig != null) {
                        configMap.put(adTypeEosKey.getAdSlotType(), adTypeConfig);
                    }
                }
            }

            HighValueAdConfig config = new HighValueAdConfig(configMap);
            AdLog.d(LOG_TAG, String.format("HighValueAd configuration loaded. Configured ad types: %s",
                    config.mConfigs.keySet()));
            return config;

        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Failed to parse HighValueAd configuration: " + e.getMessage());
            return null;
        }
    }

    private static AdTypeConfig parseAdTypeConfig(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return AdTypeConfig.fromJson(jsonObject);
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Failed to parse HVA ad type config: " + e.getMessage());
            return null;
        }
    }
}
