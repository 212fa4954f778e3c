/*
 * Keeps a process-wide key/value store for the ad engine's client-side state. It updates an
 * in-memory map from "set" and "incrBy" JSON commands and persists each change asynchronously to
 * shared preferences. Expired entries are purged before every read or update, except for the CCPA
 * opt-out and CPM keys, which never expire this way. Max-CPM keys can be split per ad slot type
 * through a request context, and a reset value clears that type's CPM entries. Versioned writes
 * ensure that a slower, older snapshot cannot overwrite a newer one on disk.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.BidfloorEosParametersConfiguration;
import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.model.LineItem.AdSlotType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdEngineClientStorage {
    private static final String LOG_TAG = AdEngineClientStorage.class.getSimpleName();
    /**
     * 600 seconds is the ten-minute default applied to every set or incrBy that goes through
     * update.
     */
    private static final int DEFAULT_EXPIRATION_IN_SECONDS = 600;
    private static final String SHARED_PREFS_KEY = "clientstorage_json";
    private static final String SHARED_PREFS = "adengine_clientstorage";
    private static final String DEMAND_PREFIX = "demand";
    static final String MAX_CPM_KEY = DEMAND_PREFIX + ".maxCpm";
    static final String LAST_IMPRESSION_CPM_KEY = DEMAND_PREFIX + ".lastImpressionCpm";
    private static final String MAX_INTERSTITIAL_CPM_KEY = MAX_CPM_KEY + ".interstitial";
    private static final String MAX_REWARDED_CPM_KEY = MAX_CPM_KEY + ".rewarded";
    private static final String MAX_BANNER_CPM_KEY = MAX_CPM_KEY + ".banner";
    private static final String LAST_INTERSTITIAL_CPM_KEY = LAST_IMPRESSION_CPM_KEY + ".interstitial";
    private static final String LAST_REWARDED_CPM_KEY = LAST_IMPRESSION_CPM_KEY + ".rewarded";
    private static final String LAST_BANNER_CPM_KEY = LAST_IMPRESSION_CPM_KEY + ".banner";
    /**
     * Compared by substring in purgeCpmValuesIfNecessary, so any max-CPM value containing "-1"
     * triggers the reset.
     */
    private static final String CPM_VARIABLES_RESET_VALUE = "-1";

    // CCPA
    public static final String CCPA_IS_PLAYER_OPT_OUT_KEY = "ccpa_is_player_opt_out";

    // Ad Slot Type
    private static final String AD_SLOT_TYPE_KEY = "adSlotType";

    private SharedPreferences mPrefs;
    private int mDefaultExpirationInSeconds = DEFAULT_EXPIRATION_IN_SECONDS;
    /**
     * Plain HashMap that is read and mutated only while holding this object's monitor.
     */
    private Map<String, ClientStorageValue> mValues;
    /**
     * Version of the last snapshot actually committed to preferences, guarded by mWriteLock.
     */
    private int mVersion = 0;
    /**
     * Last version handed out by update. It is incremented under this object's lock, so snapshots
     * get increasing numbers in the order they were taken.
     */
    private int mNextVersion = 0;
    /**
     * Separate lock for disk writes, so a commit on a pool thread does not hold the monitor that
     * guards mValues.
     */
    private Object mWriteLock = new Object();

    /**
     * Keys skipped by purgeValuesIfNecessary: they stay in memory regardless of their expiration.
     */
    private static final List<String> NON_PURGE_KEYS = Collections.unmodifiableList(
            Arrays.asList(
                    "ccpa_is_player_opt_out",
                    MAX_CPM_KEY,
                    LAST_INTERSTITIAL_CPM_KEY,
                    LAST_REWARDED_CPM_KEY,
                    LAST_BANNER_CPM_KEY,
                    MAX_INTERSTITIAL_CPM_KEY,
                    MAX_REWARDED_CPM_KEY,
                    MAX_BANNER_CPM_KEY
            ));

    /**
     * Kept out of the general JSON output but still persisted, because the persisted form includes
     * expiration. The CCPA key is not listed here, so it is still sent.
     */
    private static final List<String> EXEMPTED_GENERAL_TRANSMISSION_KEYS = Arrays.asList(
            MAX_CPM_KEY,
            LAST_INTERSTITIAL_CPM_KEY,
            LAST_REWARDED_CPM_KEY,
            LAST_BANNER_CPM_KEY,
            MAX_INTERSTITIAL_CPM_KEY,
            MAX_REWARDED_CPM_KEY,
            MAX_BANNER_CPM_KEY
    );

    private static AdEngineClientStorage sStorage = null;

    /**
     * Top-level keys of an update payload: "set" replaces values and "incrBy" increments them.
     */
    interface ClientStorageCommand {
        String Set = "set";
        String IncrBy = "incrBy";
    }

    /**
     * Lazily creates one storage instance for the process. Only the first caller's context is
     * used, to open the preferences.
     */
    public static synchronized AdEngineClientStorage getSharedStorage(Context context) {
        if (sStorage == null) {
            sStorage = new AdEngineClientStorage(context);
        }

        return sStorage;
    }

    AdEngineClientStorage(Context context) {
        // Mode 0 is MODE_PRIVATE. The map is loaded once at construction, and later changes reach
        // disk only through writeStorageValues.
        mPrefs = context.getSharedPreferences(SHARED_PREFS, 0);
        mValues = readStorageValues();
    }

    /**
     * Enum values other than the three listed return null, and callers treat that as "no per-type
     * key".
     */
    private String getLastImpressionCpmKeyForAdType(AdSlotType adType) {
        switch (adType) {
            case Interstitial:
                return LAST_INTERSTITIAL_CPM_KEY;
            case Rewarded:
                return LAST_REWARDED_CPM_KEY;
            case Banner:
                return LAST_BANNER_CPM_KEY;
        }
        return null;
    }

    private String getMaxCpmKeyForAdType(AdSlotType adType) {
        switch (adType) {
            case Interstitial:
                return MAX_INTERSTITIAL_CPM_KEY;
            case Rewarded:
                return MAX_REWARDED_CPM_KEY;
            case Banner:
                return MAX_BANNER_CPM_KEY;
        }
        return null;
    }

    /**
     * Retrieves a JSONObject of the stored values of this AdEngineClientStorage
     */
    public synchronized JSONObject getValuesAsJSON() throws JSONException {
        return getValuesAsJSON(false);
    }

    /**
     * Retrieves a JSONObject of the stored values of this AdEngineClientStorage
     */
    private synchronized JSONObject getValuesAsJSON(boolean includeExpiration) throws JSONException {
        purgeValuesIfNecessary();

        JSONObject js = new JSONObject();
        for (String pair : mValues.keySet()) {
            if (!includeExpiration && EXEMPTED_GENERAL_TRANSMISSION_KEYS.contains(pair)) {
                continue;
            }
            ClientStorageValue value = mValues.get(pair);
            if (value != null) {
                JSONObject valueAsJSON = value.getJSON(includeExpiration);
                if (includeExpiration) {
                    js.put(pair, valueAsJSON);
                } else {
                    js.put(pair, valueAsJSON.toString());
                }
            }
        }
        if (js.length() == 0) {
            return null;
        }

        return js;
    }

    /**
     * Retrieves a String of the stored values of this AdEngineClientStorage
     */
    public String getValuesAsJSONString() {
        return this.getValuesAsJSONString(false);
    }

    /**
     * Retrieves a String of the stored values of this AdEngineClientStorage
     */
    private String getValuesAsJSONString(boolean includeExpiration) {
        try {
            JSONObject js = getValuesAsJSON(includeExpiration);
            String returnValue = js == null ? null : js.toString();
            return returnValue;

        } catch (JSONException jex) {
            Log.e(LOG_TAG, "Unable to create JSON from AdEngineClientStorage", jex);
        }
        return null;
    }

    /**
     * Updates the value of this AdEngineClientStorage with parameters from the specified
     * JSONObject, without hitting the servers.
     */
    public synchronized void update(JSONObject params) {
        this.update(params, null);
    }

    /**
     * Updates the value of this AdEngineClientStorage with parameters from the specified
     * JSONObject, without hitting the servers.
     */
    public synchronized void update(JSONObject params, Map<String, Object> requestContext) {
        if (params == null) {
            return;
        }

        purgeValuesIfNecessary();

        JSONObject setValues = params.optJSONObject(ClientStorageCommand.Set);
        JSONObject incrValues = params.optJSONObject(ClientStorageCommand.IncrBy);

        if (setValues != null) {
            Iterator<String> iter = setValues.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Only "set" keys go through this mapping; "incrBy" keys are stored exactly as
                // given.
                String storageKey = transformKeyForRequestContext(key, requestContext);
                if (storageKey == null) {
                    continue;
                }
                try {
                    JSONObject jsonObject = setValues.getJSONObject(key);
                    ClientStorageValue storageValue;

                    if (mValues.containsKey(storageKey)) {
                        storageValue = mValues.get(storageKey);
                        storageValue.set(jsonObject, mDefaultExpirationInSeconds);
                    } else {
                        storageValue = new ClientStorageValue();
                        storageValue.set(jsonObject, mDefaultExpirationInSeconds);
                        mValues.put(storageKey, storageValue);
                    }

                    // Checks the original key, not storageKey, so a max-CPM set that was remapped
                    // per ad type still reaches the reset check.
                    if (key.equals(CCPA_IS_PLAYER_OPT_OUT_KEY)) {
                        PrivacyConsent.getInstance().onCCPAOptOutChanged();
                    } else if (key.equals(MAX_CPM_KEY)) {
                        purgeCpmValuesIfNecessary(storageValue, requestContext);
                    }
                } catch (JSONException je) {
                    Log.e(LOG_TAG, "Exception handling storage Set for key " + key, je);
                }
            }
        }

        if (incrValues != null) {
            Iterator<String> iter = incrValues.keys();
            while (iter.hasNext()) {
                String key = iter.next();

                try {
                    if (mValues.containsKey(key)) {
                        mValues.get(key).incrBy(incrValues.getJSONObject(key), mDefaultExpirationInSeconds);
                    } else {
                        ClientStorageValue storageValue = new ClientStorageValue();
                        storageValue.incrBy(incrValues.getJSONObject(key), mDefaultExpirationInSeconds);
                        mValues.put(key, storageValue);
                    }
                } catch (JSONException je) {
                    Log.e(LOG_TAG, "Exception handling storage IncrBy for key " + key, je);
                }
            }
        }

        // The version and snapshot are taken while the lock is still held, so the number matches
        // the content. For example, if versions 3 and 4 are queued and 4 commits first, 3 is then
        // discarded.
        final int version = ++mNextVersion;
        final String stringValue = getValuesAsJSONString(true);
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                writeStorageValues(version, stringValue);
            }
        });
    }

    /**
     * With a request context whose ad slot type is, for example, Interstitial, a value containing
     * "-1" removes both demand.lastImpressionCpm.interstitial and demand.maxCpm.interstitial,
     * including the entry just set. Without a context or a type, nothing is removed.
     */
    private synchronized void purgeCpmValuesIfNecessary(ClientStorageValue storageValue, Map<String, Object> requestContext) {

        if (!storageValue.getValue().contains(CPM_VARIABLES_RESET_VALUE) || requestContext == null) {
            return;
        }

        if (requestContext.containsKey(AD_SLOT_TYPE_KEY)) {
            AdSlotType adType = (AdSlotType) requestContext.get(AD_SLOT_TYPE_KEY);
            if (adType == null) {
                return;
            }

            String lastImpressionCpmKeyForAdType = getLastImpressionCpmKeyForAdType(adType);
            if (!TextUtils.isEmpty(lastImpressionCpmKeyForAdType)) {
                mValues.remove(lastImpressionCpmKeyForAdType);
            }

            String maxCpmKeyForAdType = getMaxCpmKeyForAdType(adType);
            if (!TextUtils.isEmpty(maxCpmKeyForAdType)) {
                mValues.remove(maxCpmKeyForAdType);
            }
        }
    }

    /**
     * Updates the value of this AdEngineClientStorage with parameters from specified
     * string.  receives standard AdEngine format to set/incrBY.
     * Returns true if update succeeded, false if failed.
     */
    public boolean updateWithJsonString(String str) {
        // A null or empty string counts as success and leaves the store unchanged. Only malformed
        // JSON returns false.
        if (TextUtils.isEmpty(str))
            return true;

        try {
            JSONObject params = new JSONObject(str);
            update(params);
            return true;
        } catch (JSONException je) {
            Log.e(LOG_TAG, "Unable to parse update string " + str, je);
        }
        return false;
    }


    /**
     * Sets the default expiration (in seconds) for this AdEngineClientStorage.
     * Defaults to 10mins.
     */
    public void setDefaultExpirationInSeconds(int expiration) {
        // Not synchronized; the new value applies to later set and incrBy calls, not to entries
        // already stored.
        mDefaultExpirationInSeconds = expiration;
    }

    /**
     * Returns the default expiration (in seconds) for this AdEngineClientStorage.
     * Defaults to 10mins.
     */
    public int getDefaultExpirationInSeconds() {
        return mDefaultExpirationInSeconds;
    }

    /**
     * Collects keys first and removes them afterwards, because removing inside the keySet loop
     * would break the iteration.
     */
    private synchronized void purgeValuesIfNecessary() {
        Date now = new Date();

        // Create a list of keys to purge
        List<String> keysToPurge = new ArrayList<>();
        for (String key : mValues.keySet()) {
            if (NON_PURGE_KEYS.contains(key)) {
                continue;
            }
            ClientStorageValue value = mValues.get(key);
            if (value != null && value.shouldBePurged(now)) {
                keysToPurge.add(key);
            }
        }
        // Purge the list of keys
        for (String key : keysToPurge) {
            mValues.remove(key);
        }
    }

    private void writeStorageValues(int version, String json) {
        synchronized (mWriteLock) {
            // Drops any snapshot that is not newer than the last one committed, so out-of-order
            // pool threads keep the newest state on disk.
            if (version <= mVersion) {
                return;
            }
            if (mPrefs == null) {
                return;
            }

            SharedPreferences.Editor editor = mPrefs.edit();

            editor.putString(SHARED_PREFS_KEY, json);
            // commit is synchronous, which is acceptable here because this runs on a pool thread
            // rather than the caller's.
            editor.commit();

            mVersion = version;
        }
    }

    /**
     * Each stored entry must carry "value" and "expiration". An entry missing either is logged and
     * skipped, and unreadable or unparsable JSON yields an empty map.
     */
    private Map<String, ClientStorageValue> readStorageValues() {
        Map<String, ClientStorageValue> result = new HashMap<String, ClientStorageValue>();

        String json = null;

        if (mPrefs != null && mPrefs.contains(SHARED_PREFS_KEY)) {
            try {
                json = mPrefs.getString(SHARED_PREFS_KEY, null);
            } catch (ClassCastException e) {
                Log.e(LOG_TAG, "Exception reading json", e);
            }
        }

        JSONObject js = null;
        if (json != null) {
            try {
                js = new JSONObject(json);
            } catch (JSONException je) {
                Log.e(LOG_TAG, "Exception parsing JSON " + json, je);
            }
            if (js != null) {
                Iterator<String> iter = js.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        JSONObject valueJs = js.getJSONObject(key);
                        String value = valueJs.getString("value");
                        long expiration = valueJs.getLong("expiration");
                        ClientStorageValue storageValue = new ClientStorageValue(value, expiration);
                        result.put(key, storageValue);
                    } catch (JSONException je) {
                        Log.e(LOG_TAG, "Exception reading json for stored key " + key, je);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Clears the singleton, so the next getSharedStorage builds a new instance that reloads from
     * preferences.
     */
    static synchronized void resetForTesting() {
        sStorage = null;
    }

    /**
     * Only the generic max-CPM key is rewritten, for example demand.maxCpm with Banner becomes
     * demand.maxCpm.banner. If the context holds the ad slot key with a null value, this returns
     * null and the key is skipped. With no context, or an unmapped type, the generic key is kept.
     */
    private String transformKeyForRequestContext(String key, Map<String, Object> requestContext) {
        if (key.equals(MAX_CPM_KEY)) {

            if (requestContext != null && requestContext.containsKey(AD_SLOT_TYPE_KEY)) {
                AdSlotType adType = (AdSlotType) requestContext.get(AD_SLOT_TYPE_KEY);

                if (adType == null) {
                    return null;
                }

                String maxCPMKey = getMaxCpmKeyForAdType(adType);
                if (maxCPMKey != null) {
                    key = maxCPMKey;
                }
            }
        }
        return key;
    }

    public void setLastImpressionCpmForAdType(AdSlotType adType, String cpm) {
        // Stores nothing when the CPM is empty or the max-CPM feature is disabled.
        if (TextUtils.isEmpty(cpm) || !BidfloorEosParametersConfiguration.getInstance().isMaxCpmEnabled())
            return;

        String lastImpCpmKey = getLastImpressionCpmKeyForAdType(adType);
        if (lastImpCpmKey != null) {
            try {
                // Builds {"set":{key:{"value":cpm,"expiration":default}}} so the write goes
                // through update, with its purge and persistence.
                JSONObject bidFloorSet = new JSONObject();
                bidFloorSet.put("value", cpm);
                bidFloorSet.put("expiration", mDefaultExpirationInSeconds);
                JSONObject cpmUpdate = new JSONObject();
                cpmUpdate.put(lastImpCpmKey, bidFloorSet);
                JSONObject jsonFormat = new JSONObject();
                jsonFormat.put(ClientStorageCommand.Set, cpmUpdate);
                this.update(jsonFormat);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error setting CPM for ad type: " + adType, e);
            }
        }
    }

    /**
     * Returns null when the feature is disabled, the type is null, or the type has no per-type
     * key. The lookup holds the same lock as the writers because mValues is not thread-safe.
     */
    public ClientStorageValue getLastImpressionCpmForAdType(AdSlotType adType) {
        boolean hasBidFloor = BidfloorEosParametersConfiguration.getInstance().isMaxCpmEnabled();
        if (adType == null || !hasBidFloor) {
            return null;
        }
        String lastImpCpmKey = getLastImpressionCpmKeyForAdType(adType);
        if (lastImpCpmKey == null) {
            return null;
        }
        synchronized (this) {
            return mValues.get(lastImpCpmKey);
        }
    }

    /**
     * Reads only the per-type max-CPM key, so a value stored under the generic demand.maxCpm key
     * is not returned here.
     */
    public ClientStorageValue getMaxCpmForAdType(AdSlotType adType) {
        boolean hasBidFloor = BidfloorEosParametersConfiguration.getInstance().isMaxCpmEnabled();
        if (adType == null || !hasBidFloor) {
            return null;
        }
        String maxCpmKey = getMaxCpmKeyForAdType(adType);
        if (maxCpmKey != null) {
            synchronized (this) {
                return mValues.get(maxCpmKey);
            }
        }
        return null;
    }
}
