/*
 * Turns a selectAds response into a map from slot name to AdSlotResult, plus optional per-slot
 * session frequency-cap flags. readAds first adds each returned slot with its line items, first
 * and last ad, and load-retry settings; readErrors then annotates existing entries or creates new
 * ones for the slots named in errors. The cap map, when present, is attached to every AdSlotResult
 * by reference. If the data is not a JSONObject, the ad map is empty and the cap map is null.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.util.Log;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAdsResult extends AdEngineResult {
    static final String LOG_TAG = SelectAdsResult.class.getSimpleName();

    /**
     * Never null; keyed by slot name, and it may include slots that appear only in the errors
     * list.
     */
    private final Map<String, AdSlotResult> mAds;
    /**
     * Null when the response has no usable cap entries, and otherwise unmodifiable.
     */
    private final Map<String, Boolean> mSessionFrequencyCapResults;
    private final String mRequestId;

    public SelectAdsResult(SimpleHttpResponse simpleHttpResponse, final String requestId) {
        super(simpleHttpResponse);

        mRequestId = requestId;
        // getData comes from the base result built from the HTTP response; readAds returns an
        // empty map when it is not a JSONObject.
        mAds = readAds(getData(), requestId);
        mSessionFrequencyCapResults = readSessionFrequencyCapResults(getData());

        applySessionFrequencyCapResults();
    }

    public SelectAdsResult(final JSONObject data, final String requestId) {
        this(data, null, null, requestId);
    }

    public SelectAdsResult(final String resultCode, final String resultReason, final String requestId) {
        this(null, resultCode, resultReason, requestId);
    }

    protected SelectAdsResult(final Object data, final String resultCode, final String resultReason, final String requestId) {
        super(data, resultCode, resultReason);

        mRequestId = requestId;
        // A null data object gives an empty ad map and null cap results, which is the case for the
        // code-and-reason constructor.
        final JSONObject jsonData = (JSONObject) data;
        mAds = readAds(jsonData, requestId);
        mSessionFrequencyCapResults = readSessionFrequencyCapResults(jsonData);

        applySessionFrequencyCapResults();
    }

    public Map<String, AdSlotResult> getAds() {
        return mAds;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public Map<String, Boolean> getSessionFrequencyCapResults() {
        return mSessionFrequencyCapResults;
    }

    private void applySessionFrequencyCapResults() {
        final Map<String, Boolean> results = mSessionFrequencyCapResults;
        if (results == null) {
            return;
        }
        final Map<String, AdSlotResult> ads = mAds;
        if (ads == null) {
            return;
        }
        for (final AdSlotResult ad : ads.values()) {
            // Every slot result shares the same unmodifiable map, which covers all slots and not
            // just its own.
            ad.sessionFrequencyCapResults = results;
        }
    }

    /**
     * Response keys; slot data, load-retry keys and error keys are read from the entries in
     * adSlots and errors.
     */
    interface SelectAdsResultKey {
        // adSlots keys
        String AdSlots = "adSlots";
        String AdSlotName = "name";

        // LoadRetry keys
        String ShouldRetryLoad = "shouldRetryLoad";
        String LoadTimeoutSeconds = "loadTimeoutSeconds";
        String LoadRetryDurationSeconds = "loadRetryDurationSeconds";
        String LoadRetryBackoffExponent = "loadRetryBackoffExponent";

        // error keys
        String Errors = "errors";
        String ErrorAdSlotName = "adSlotName";
        String ErrorDescription = "description";
        String ErrorBackoffSeconds = "backoffSeconds";
        String UnfulfilledCause = "unfulfilledCause";

        String SessionFrequencyCapResults = "sessionFrequencyCapResults";
    }

    public static HashMap<String, AdSlotResult> readAds(final Object data, final String requestId) {
        HashMap<String, AdSlotResult> result = new HashMap<>();
        if (data instanceof JSONObject) {
            JSONObject jsonData = (JSONObject) data;
            // Errors are read after ads, so an error can annotate a slot that already has line
            // items.
            readAds(jsonData, requestId, result);
            readErrors(jsonData, requestId, result);
        }
        return result;
    }

    protected static void readAds(final JSONObject jsonData, final String requestId, final Map<String, AdSlotResult> result) {
        final JSONArray adSlots = jsonData.optJSONArray(SelectAdsResultKey.AdSlots);
        if (adSlots != null) {
            // Each slot is parsed in its own try block, so a malformed entry is logged and dropped
            // while the others are kept.
            for (int i = 0; i < adSlots.length(); i++) {
                try {
                    final JSONObject adSlot = adSlots.getJSONObject(i);
                    final AdSlotResult adSlotResult = new AdSlotResult();
                    adSlotResult.ads = LineItem.getAdsWithRequestId(adSlot, requestId);
                    if (!adSlotResult.ads.isEmpty()) {
                        // The first line item is ad and the last is lastAd; with no line items,
                        // both are left unset.
                        adSlotResult.ad = adSlotResult.ads.get(0);
                        adSlotResult.lastAd = adSlotResult.ads.get(adSlotResult.ads.size() - 1);
                    }
                    // A slot without a "name" throws here, so that slot is skipped entirely.
                    adSlotResult.adSlotName = adSlot.getString(SelectAdsResultKey.AdSlotName);
                    adSlotResult.requestId = requestId;

                    // Missing retry fields default to false or 0.
                    adSlotResult.shouldRetryLoad = adSlot.optBoolean(SelectAdsResultKey.ShouldRetryLoad, false);
                    adSlotResult.loadTimeoutSeconds = adSlot.optLong(SelectAdsResultKey.LoadTimeoutSeconds, 0);
                    adSlotResult.loadRetryDurationSeconds = adSlot.optLong(SelectAdsResultKey.LoadRetryDurationSeconds, 0);
                    adSlotResult.loadRetryBackoffExponent = (float) adSlot.optDouble(SelectAdsResultKey.LoadRetryBackoffExponent, 0);

                    // If two slots share a name, the later one replaces the earlier one.
                    result.put(adSlotResult.adSlotName, adSlotResult);
                } catch (final JSONException e) {
                    Log.e(LOG_TAG, "Exception parsing AdSlotResults for request " + requestId, e);
                }
            }
        }
    }

    protected static void readErrors(final JSONObject jsonData, final String requestId, final Map<String, AdSlotResult> result) {
        // Parse error list and annotate the slots it mentions
        final JSONArray errorArray = jsonData.optJSONArray(SelectAdsResultKey.Errors);
        if (errorArray != null) {
            for (int i = 0; i < errorArray.length(); i++) {
                try {
                    JSONObject error = errorArray.getJSONObject(i);
                    // Errors without adSlotName throw here and are logged and skipped.
                    final String adSlotName = error.getString(SelectAdsResultKey.ErrorAdSlotName);
                    AdSlotResult adSlotResult;
                    // An existing slot keeps its line items and gains the error fields; a slot
                    // named only in errors gets a new result with no ads.
                    if (result.containsKey(adSlotName)) {
                        adSlotResult = result.get(adSlotName);
                    } else {
                        adSlotResult = new AdSlotResult();
                    }
                    adSlotResult.requestId = requestId;
                    adSlotResult.adSlotName = adSlotName;
                    // optString returns "" for missing keys, so both fields are always strings,
                    // never null.
                    adSlotResult.errorMessage = error.optString(SelectAdsResultKey.ErrorDescription);
                    adSlotResult.serverUnfulfilledBitmask = error.optString(SelectAdsResultKey.UnfulfilledCause);
                    result.put(adSlotName, adSlotResult);
                } catch (final JSONException e) {
                    Log.e(LOG_TAG, "Exception parsing AdSlotResult errors for request " + requestId, e);
                }
            }
        }
    }

    static Map<String, Boolean> readSessionFrequencyCapResults(final Object data) {
        if (!(data instanceof JSONObject)) {
            return null;
        }

        final JSONObject jsonData = (JSONObject)data;
        final JSONObject results = jsonData.optJSONObject(SelectAdsResultKey.SessionFrequencyCapResults);
        if (results == null) {
            return null;
        }

        final Map<String, Boolean> result = new HashMap<>();
        // Example: {"RWD_a":{"capped":true},"BAN_b":"x"} gives {RWD_a=true}, because non-object
        // values are skipped.
        final Iterator<String> resultAdSlotNames = results.keys();
        while (resultAdSlotNames.hasNext()) {
            final String adSlotName = resultAdSlotNames.next();
            final JSONObject capResult = results.optJSONObject(adSlotName);
            if (capResult == null) {
                continue;
            }
            result.put(
                adSlotName,
                capResult.optBoolean("capped", false)
            );
        }

        if (result.isEmpty()) {
            // An empty result is reported as null, so callers see null both when the key is absent
            // and when it has no usable entries.
            return null;
        }

        return Collections.unmodifiableMap(result);
    }
}
