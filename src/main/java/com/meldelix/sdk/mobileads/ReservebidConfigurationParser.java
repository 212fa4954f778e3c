/*
 * Turns a flat map of string configuration values into a ReservebidConfiguration.Snapshot. Each
 * value is a raw string, often JSON, that a dedicated helper parses on its own. The helpers differ
 * in how they fail: the time delay and the fallback increment factor throw, which aborts the whole
 * parse. Most other helpers log the problem and fall back to a default, null or empty result, so
 * one bad optional value does not discard the rest. parse is the only entry point. After the
 * helpers run, it requires at least one usable ad unit, from either the per-slot map or the
 * fallback pair, before building the snapshot.
 */
package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only parser; the private constructor prevents instances.
 */
class ReservebidConfigurationParser {
    /**
     * Zero also serves as the positivity threshold for CPM bounds and increment values, not only
     * as the default lower bound.
     */
    private static final double DEFAULT_CPM_LOWER_BOUND = 0.0d;
    private static final double DEFAULT_CPM_UPPER_BOUND = Double.MAX_VALUE;
    static final int DEFAULT_MIN_IMPRESSION_DEPTH = 0;
    private static final String KEY_AD_SLOT_AD_UNIT = "adUnit";
    private static final String KEY_AD_SLOT_CONFIGURATION = "adSlotConfiguration";
    private static final String KEY_FALLBACK_INCREMENT_FACTOR = "incrementFactor";
    private static final String KEY_FREQUENCY_CAPS = "frequencyCaps";
    private static final String KEY_FREQUENCY_CAP_NAME = "name";
    private static final String KEY_INCREMENT_FACTOR_OPERATOR = "operator";
    private static final String KEY_INCREMENT_FACTOR_VALUE = "value";
    private static final String KEY_INTERSTITIAL_CPM_LOWER_BOUND = "interstitialCpmLowerBound";
    private static final String KEY_INTERSTITIAL_CPM_UPPER_BOUND = "interstitialCpmUpperBound";
    private static final String KEY_INTERSTITIAL_INCREMENT_FACTOR = "interstitialIncrementFactor";
    private static final String KEY_INTERSTITIAL_MIN_IMPRESSION_DEPTH = "minInterstitialImpressionDepth";
    private static final String KEY_NETWORK_BLOCKLIST = "networkBlocklist";
    private static final String KEY_REWARDED_CPM_LOWER_BOUND = "rewardedCpmLowerBound";
    private static final String KEY_REWARDED_CPM_UPPER_BOUND = "rewardedCpmUpperBound";
    private static final String KEY_REWARDED_INCREMENT_FACTOR = "rewardedIncrementFactor";
    private static final String KEY_REWARDED_MIN_IMPRESSION_DEPTH = "minRewardedImpressionDepth";
    private static final String KEY_TIME_DELAY_MS = "timeDelayMs";
    private static final String LOG_TAG = ReservebidConfigurationParser.class.getSimpleName();
    /**
     * Shared (null, null) pair returned whenever fallback ad units are absent or unparsable;
     * callers read its fields and never modify it.
     */
    private static final Pair<String, String> DEFAULT_FALLBACK_AD_UNIT = new Pair<>(null, null);

    private ReservebidConfigurationParser() {
    }

    /**
     * Builds a map from slot type to frequency-cap event names, collecting each entry's stripped
     * "name" into a set, so duplicate names collapse. Unrecognized type keys are logged and
     * skipped, and blank names are dropped. A slot type whose set ends up empty is left out of the
     * map. If two keys map to the same slot type, the later put replaces the earlier set. A null
     * or empty object, or any exception, yields an empty map rather than a partial one.
     */
    private static Map<LineItem.AdSlotType, Set<String>> frequencyCapEventNamesBySlotTypeFromJson(JSONObject frequencyCaps) {
        if (frequencyCaps != null && frequencyCaps.length() != 0) {
            try {
                Map<LineItem.AdSlotType, Set<String>> result = new HashMap<>();
                Iterator<String> it = frequencyCaps.keys();
                while (it.hasNext()) {
                    String adTypeKey = it.next();
                    LineItem.AdSlotType slotType = mapAdTypeKeyToAdSlotType(adTypeKey);
                    if (slotType == null) {
                        AdLog.i(LOG_TAG, "Unrecognized frequency cap ad type key: " + adTypeKey);
                        continue;
                    }
                    JSONArray entries = frequencyCaps.optJSONArray(adTypeKey);
                    Set<String> names = new HashSet<>();
                    if (entries != null) {
                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject entry = entries.optJSONObject(i);
                            if (entry != null) {
                                String name = entry.optString(KEY_FREQUENCY_CAP_NAME, "").strip();
                                if (!TextUtils.isEmpty(name)) {
                                    names.add(name);
                                }
                            }
                        }
                    }
                    if (!names.isEmpty()) {
                        result.put(slotType, names);
                    }
                }
                return result;
            } catch (Exception e) {
                AdLog.i(LOG_TAG, "Failed to parse frequencyCaps: " + e);
                return Collections.emptyMap();
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Matches case-insensitively: "I12" and "i12" both give Interstitial, and "rwd" gives
     * Rewarded. Any other key, or null, gives null, which the caller treats as unrecognized.
     */
    private static LineItem.AdSlotType mapAdTypeKeyToAdSlotType(String key) {
        if (key == null) {
            return null;
        }
        String lower = key.toLowerCase(Locale.US);
        if ("i12".equals(lower)) {
            return LineItem.AdSlotType.Interstitial;
        } else if ("rwd".equals(lower)) {
            return LineItem.AdSlotType.Rewarded;
        } else {
            return null;
        }
    }

    /**
     * Fails fast on a null map. From there, order matters only for errors: parseTimeDelay can
     * throw before anything else is examined.
     */
    static ReservebidConfiguration.Snapshot parse(Map<String, String> values) throws JSONException {
        if (values == null) {
            throw new IllegalArgumentException("Configuration data is null");
        }
        long timeDelayMs = parseTimeDelay(values.get(KEY_TIME_DELAY_MS));
        List<String> networkBlocklist = parseNetworkBlocklist(values.get(KEY_NETWORK_BLOCKLIST));
        Map<String, ReservebidConfiguration.AdSlotConfiguration> adSlotConfigurations = parseAdSlotConfiguration(values.get(KEY_AD_SLOT_CONFIGURATION));
        ReservebidConfiguration.IncrementData interstitialIncrement = tryParseIncrementFactor(values.get(KEY_INTERSTITIAL_INCREMENT_FACTOR));
        ReservebidConfiguration.IncrementData rewardedIncrement = tryParseIncrementFactor(values.get(KEY_REWARDED_INCREMENT_FACTOR));
        // The fallback increment factor is read only when at least one per-type factor is missing
        // or invalid. When both per-type factors are valid, a missing or broken fallback is never
        // touched and cannot throw. When only the interstitial factor is missing, the fallback
        // fills that slot while rewarded keeps its own value.
        if (interstitialIncrement == null || rewardedIncrement == null) {
            ReservebidConfiguration.IncrementData fallback = parseFallbackIncrementData(values.get(KEY_FALLBACK_INCREMENT_FACTOR));
            if (interstitialIncrement == null) {
                interstitialIncrement = fallback;
            }
            if (rewardedIncrement == null) {
                rewardedIncrement = fallback;
            }
        }
        // If the key is absent, the shared (null, null) default is used. If the key is present,
        // the helper still maps blank or invalid JSON to that same default.
        Pair<String, String> fallbackAdUnits = values.containsKey(KEY_AD_SLOT_AD_UNIT)
                ? parseFallbackAdUnits(values.get(KEY_AD_SLOT_AD_UNIT))
                : DEFAULT_FALLBACK_AD_UNIT;
        String fallbackInterstitialAdUnit = fallbackAdUnits.first;
        String fallbackRewardedAdUnit = fallbackAdUnits.second;
        // parseAdSlotConfiguration already returns null instead of an empty map, so the isEmpty
        // check is a second guard.
        boolean hasAdSlotConfigurations = adSlotConfigurations != null && !adSlotConfigurations.isEmpty();
        boolean hasFallbackAdUnit = !TextUtils.isEmpty(fallbackInterstitialAdUnit) || !TextUtils.isEmpty(fallbackRewardedAdUnit);
        // Example: an adSlotConfiguration with no valid entries plus an adUnit JSON of {"i12":" "}
        // strips to no ad units on either side, so the parse throws here.
        if (!hasAdSlotConfigurations && !hasFallbackAdUnit) {
            throw new JSONException("No ad units available: both adSlotConfiguration and fallback adUnit are missing or empty");
        }
        // CpmBounds takes the upper bound first and the lower bound second. A missing or
        // non-positive upper bound becomes Double.MAX_VALUE, and a missing or non-positive lower
        // bound becomes 0.
        ReservebidConfiguration.CpmBounds interstitialCpmBounds = new ReservebidConfiguration.CpmBounds(parseDouble(values.get(KEY_INTERSTITIAL_CPM_UPPER_BOUND), DEFAULT_CPM_UPPER_BOUND), parseDouble(values.get(KEY_INTERSTITIAL_CPM_LOWER_BOUND), DEFAULT_CPM_LOWER_BOUND));
        ReservebidConfiguration.CpmBounds rewardedCpmBounds = new ReservebidConfiguration.CpmBounds(parseDouble(values.get(KEY_REWARDED_CPM_UPPER_BOUND), DEFAULT_CPM_UPPER_BOUND), parseDouble(values.get(KEY_REWARDED_CPM_LOWER_BOUND), DEFAULT_CPM_LOWER_BOUND));
        int minInterstitialImpressionDepth = parseMinImpressionDepth(values.get(KEY_INTERSTITIAL_MIN_IMPRESSION_DEPTH));
        int minRewardedImpressionDepth = parseMinImpressionDepth(values.get(KEY_REWARDED_MIN_IMPRESSION_DEPTH));
        // The raw frequencyCaps object is kept and passed into the snapshot alongside the derived
        // name map.
        JSONObject frequencyCapsJson = parseFrequencyCapsJson(values.get(KEY_FREQUENCY_CAPS));
        Map<LineItem.AdSlotType, Set<String>> frequencyCapEventNamesBySlotType = frequencyCapEventNamesBySlotTypeFromJson(frequencyCapsJson);
        return new ReservebidConfiguration.Snapshot(interstitialIncrement, rewardedIncrement, timeDelayMs, fallbackInterstitialAdUnit, fallbackRewardedAdUnit, adSlotConfigurations, networkBlocklist, interstitialCpmBounds, rewardedCpmBounds, minInterstitialImpressionDepth, minRewardedImpressionDepth, frequencyCapEventNamesBySlotType, frequencyCapsJson);
    }

    /**
     * Parses a JSON object keyed by slot name, where each value is an object with an "adUnit"
     * string. Entries that are not objects, or whose stripped adUnit is blank, are skipped.
     * Invalid JSON, missing input or a result with no entries all return null, which parse reads
     * as "use the fallback ad units".
     */
    private static Map<String, ReservebidConfiguration.AdSlotConfiguration> parseAdSlotConfiguration(String raw) {
        Map<String, ReservebidConfiguration.AdSlotConfiguration> configMap;
        if (TextUtils.isEmpty(raw)) {
            AdLog.d(LOG_TAG, "adSlotConfiguration is missing or empty, falling back to fallback adUnit");
            return null;
        }
        try {
            JSONObject json = new JSONObject(raw);
            configMap = new HashMap<>();
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String interstitialAdUnit = it.next();
                JSONObject slotJson = json.optJSONObject(interstitialAdUnit);
                if (slotJson != null) {
                    String adUnit = slotJson.optString(KEY_AD_SLOT_AD_UNIT, "").strip();
                    if (!TextUtils.isEmpty(adUnit)) {
                        configMap.put(interstitialAdUnit, new ReservebidConfiguration.AdSlotConfiguration(adUnit));
                    }
                }
            }
        } catch (JSONException e) {
            AdLog.i(LOG_TAG, "Failed to parse adSlotConfiguration, falling back to fallback adUnit: " + e);
            return null;
        }
        if (configMap.isEmpty()) {
            return null;
        }
        return configMap;
    }

    /**
     * Used only for CPM bounds. Missing, unparsable, zero or negative input returns the supplied
     * default. Example: "2.5" gives 2.5, while "-1" for an upper bound gives Double.MAX_VALUE.
     */
    private static double parseDouble(String raw, double defaultValue) {
        if (TextUtils.isEmpty(raw)) {
            AdLog.d(LOG_TAG, "CPM bound value is missing or empty, defaulting to " + defaultValue);
            return defaultValue;
        }
        try {
            double value = Double.parseDouble(raw);
            return value > DEFAULT_CPM_LOWER_BOUND ? value : defaultValue;
        } catch (NumberFormatException e) {
            AdLog.i(LOG_TAG, "Failed to parse CPM bound value: " + e);
            return defaultValue;
        }
    }

    /**
     * Reads the "i12" and "rwd" fields from a JSON object and converts each blank or missing value
     * to null. The pair's first element is interstitial and its second is rewarded, so one side
     * can be set while the other is null.
     */
    private static Pair<String, String> parseFallbackAdUnits(String raw) {
        if (TextUtils.isEmpty(raw)) {
            AdLog.d(LOG_TAG, "Fallback adUnit value is missing or empty");
            return DEFAULT_FALLBACK_AD_UNIT;
        }
        try {
            JSONObject json = new JSONObject(raw);
            String interstitialAdUnit = json.optString("i12", "").strip();
            String rewardedAdUnit = json.optString("rwd", "").strip();
            String interstitialValue = TextUtils.isEmpty(interstitialAdUnit) ? null : interstitialAdUnit;
            String rewardedValue = TextUtils.isEmpty(rewardedAdUnit) ? null : rewardedAdUnit;
            return new Pair<>(interstitialValue, rewardedValue);
        } catch (Exception e) {
            AdLog.i(LOG_TAG, "Failed to parse fallback adUnit: " + e);
            return DEFAULT_FALLBACK_AD_UNIT;
        }
    }

    /**
     * Unlike the per-type parser, this one throws on every failure, and the exception propagates
     * out of parse. That covers missing input, invalid JSON, a missing or non-numeric "value" (via
     * getDouble) and a value of zero or less. The operator defaults to an empty string and is
     * trimmed, not validated.
     */
    private static ReservebidConfiguration.IncrementData parseFallbackIncrementData(String data) throws JSONException {
        if (TextUtils.isEmpty(data)) {
            AdLog.i(LOG_TAG, "Fallback incrementFactor is missing or empty");
            throw new JSONException("Fallback incrementFactor is missing or empty");
        }
        JSONObject incrementObject = new JSONObject(data);
        String operator = incrementObject.optString(KEY_INCREMENT_FACTOR_OPERATOR, "").trim();
        double value = incrementObject.getDouble(KEY_INCREMENT_FACTOR_VALUE);
        if (value <= DEFAULT_CPM_LOWER_BOUND) {
            throw new JSONException("Increment constant <= 0");
        }
        return new ReservebidConfiguration.IncrementData(operator, value);
    }

    /**
     * Returns null for missing or invalid JSON. The derived name map then becomes empty and the
     * snapshot carries a null object.
     */
    private static JSONObject parseFrequencyCapsJson(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            AdLog.i(LOG_TAG, "Failed to parse frequencyCaps as JSONObject: " + e);
            return null;
        }
    }

    /**
     * Trims the input before parsing. Negative numbers clamp to 0, and non-numeric or
     * out-of-int-range input also gives 0. Example: " 3 " gives 3 and "-2" gives 0.
     */
    private static int parseMinImpressionDepth(String raw) {
        if (TextUtils.isEmpty(raw)) {
            AdLog.d(LOG_TAG, "minImpressionDepth is missing or empty, defaulting to 0");
            return 0;
        }
        try {
            int value = Integer.parseInt(raw.trim());
            if (value < 0) {
                return 0;
            }
            return value;
        } catch (NumberFormatException e) {
            AdLog.i(LOG_TAG, "Failed to parse minImpressionDepth: " + e);
            return 0;
        }
    }

    /**
     * Entries are lowercased with the US locale so that later matching can be case-insensitive. If
     * a later element fails, the list returned still holds the elements added before the failure.
     */
    private static List<String> parseNetworkBlocklist(String networkBlocklistJson) {
        List<String> networkBlockList = new ArrayList<>();
        if (TextUtils.isEmpty(networkBlocklistJson)) {
            AdLog.d(LOG_TAG, "networkBlocklist is missing or empty, defaulting to empty list");
            return networkBlockList;
        }
        try {
            JSONArray jsonArray = new JSONArray(networkBlocklistJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                networkBlockList.add(jsonArray.getString(i).toLowerCase(Locale.US));
            }
            return networkBlockList;
        } catch (JSONException e) {
            AdLog.i(LOG_TAG, "Failed to parse network blocklist: " + e);
            return networkBlockList;
        }
    }

    /**
     * Required value: a missing, non-integer or negative delay throws and aborts the parse.
     * Integer.parseInt caps the delay at the int range, so a larger number fails as invalid rather
     * than being accepted as a long.
     */
    private static long parseTimeDelay(String raw) throws JSONException {
        if (TextUtils.isEmpty(raw)) {
            AdLog.i(LOG_TAG, "timeDelayMs is missing or empty");
            throw new JSONException("Invalid time delay value");
        }
        try {
            // NumberFormatException from this line is caught below and rethrown as JSONException,
            // so callers only ever see JSONException.
            long value = Integer.parseInt(raw);
            if (value < 0) {
                // This JSONException is not caught by the NumberFormatException handler, so it
                // propagates unchanged.
                throw new JSONException("Time delay < 0");
            }
            return value;
        } catch (NumberFormatException nfe) {
            throw new JSONException("Invalid time delay value: " + nfe.getMessage());
        }
    }

    /**
     * Returns null, never throws, for missing input, invalid JSON, a missing or non-numeric
     * "value", or a value of zero or less. A null result makes parse substitute the fallback
     * increment factor.
     */
    private static ReservebidConfiguration.IncrementData tryParseIncrementFactor(String incrementFactor) {
        if (TextUtils.isEmpty(incrementFactor)) {
            AdLog.d(LOG_TAG, "Per-ad-type incrementFactor is missing or empty, falling back to fallback incrementFactor");
            return null;
        }
        try {
            JSONObject incrementObject = new JSONObject(incrementFactor);
            String operator = incrementObject.optString(KEY_INCREMENT_FACTOR_OPERATOR, "").trim();
            double value = incrementObject.getDouble(KEY_INCREMENT_FACTOR_VALUE);
            if (value <= DEFAULT_CPM_LOWER_BOUND) {
                AdLog.i(LOG_TAG, "Per-ad-type increment constant <= 0, falling back to fallback incrementFactor");
                return null;
            }
            return new ReservebidConfiguration.IncrementData(operator, value);
        } catch (Exception e) {
            AdLog.i(LOG_TAG, "Failed to parse per-ad-type incrementFactor, falling back to fallback incrementFactor: " + e);
            return null;
        }
    }
}
