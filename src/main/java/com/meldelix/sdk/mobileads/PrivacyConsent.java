/*
 * Works out consent on each call rather than caching it: GDPR from the IAB TCF keys, and CCPA from
 * the US privacy string and then the server's opt-out flag. One shared instance keeps the
 * application context. Before initialize supplies one, the status is Unknown, both consents are
 * true and the timestamp is 0. Every GDPR read stores the status in the SDK's own preferences and
 * stamps the time whenever it changes.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's privacy state, read from what the consent platform stores in the app's default
 * preferences (IAB TCF v2 for GDPR, the IAB US privacy string for CCPA) and from the ad server's
 * client storage ({@code ccpa_is_player_opt_out}).
 */
public final class PrivacyConsent implements MeldelixPrivacyPolicy {
    private static final String LOG_TAG = PrivacyConsent.class.getSimpleName();
    /**
     * onCCPAOptOutChanged sends this through LocalBroadcastManager, so only receivers registered
     * there get it.
     */
    static final String CONSENT_CHANGED_ACTION = "com.meldelix.ads.consent.changed";
    static final String TCF_GDPR_APPLIES = "IABTCF_gdprApplies";
    static final String TCF_PURPOSE_CONSENTS = "IABTCF_PurposeConsents";
    static final String US_PRIVACY_STRING = "IABUSPrivacy_String";
    /**
     * This file is separate from the default preferences the consent platform writes; it holds
     * only the last status and when it changed.
     */
    private static final String PREFS = "com.meldelix.sdk.mobileads.PrivacyConsent";
    private static final String KEY_LAST_STATUS = "lastStatus";
    private static final String KEY_GDPR_TIMESTAMP = "gdprTimestamp";
    private static final PrivacyConsent INSTANCE = new PrivacyConsent();

    public enum Status {
        /** Not subject to GDPR, or no choice recorded. */
        Unknown,
        Yes,
        No
    }

    /**
     * Volatile because initialize may run on another thread. Each method reads it once into a
     * local.
     */
    private volatile Context mContext;

    private PrivacyConsent() { }

    public static PrivacyConsent getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        if (context != null) {
            // The application context is kept so that an Activity passed in is not held by the
            // singleton.
            mContext = context.getApplicationContext();
            // Reads once at start-up so that a change since the last run is stamped right away.
            getStatus();
        }
    }

    /** Yes/No from the TCF consent to purpose 1 when GDPR applies; Unknown otherwise. */
    public Status getStatus() {
        Context context = mContext;
        if (context == null) {
            return Status.Unknown;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Status status = Status.Unknown;
        // A missing or unparsable gdprApplies reads as -1, so GDPR counts as not applying.
        if (readInt(preferences, TCF_GDPR_APPLIES) == 1) {
            String purposes = preferences.getString(TCF_PURPOSE_CONSENTS, "");
            if (purposes != null && !purposes.isEmpty()) {
                // Only the first character is read: "1011" gives Yes and "0111" gives No, while an
                // empty string leaves Unknown.
                status = purposes.charAt(0) == '1' ? Status.Yes : Status.No;
            }
        }
        recordStatus(context, status);
        return status;
    }

    public int isConsentExplicitlyYesAsInt() {
        return getStatus() == Status.Yes ? 1 : 0;
    }

    @Override
    public boolean isPlayerGDPRConsent() {
        // Unknown counts as consent; only an explicit No returns false.
        return getStatus() != Status.No;
    }

    @Override
    public boolean isSubjectToGDPR() {
        // GDPR applying without a purpose string also gives Unknown, so this is false in that case
        // too.
        return getStatus() != Status.Unknown;
    }

    /** False when the player opted out of sale (US privacy string "1?Y?" or the server's flag). */
    @Override
    public boolean isPlayerCCPAConsent() {
        Context context = mContext;
        if (context == null) {
            return true;
        }
        String usPrivacy = PreferenceManager.getDefaultSharedPreferences(context).getString(US_PRIVACY_STRING, null);
        // The check ignores case, so "1YYN" and "1yyn" both return false here. "1YNN", or a string
        // shorter than three characters, falls through to the server's flag.
        if (usPrivacy != null && usPrivacy.length() >= 3 && Character.toUpperCase(usPrivacy.charAt(2)) == 'Y') {
            return false;
        }
        return !isOptOutInClientStorage(context);
    }

    @Override
    public long getGDPRTimestamp() {
        Context context = mContext;
        return context == null ? 0 : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_GDPR_TIMESTAMP, 0);
    }

    /** The server changed the CCPA opt-out: the mediators are told through the consent-changed broadcast. */
    public void onCCPAOptOutChanged() {
        Context context = mContext;
        if (context == null) {
            return;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CONSENT_CHANGED_ACTION));
    }

    private static boolean isOptOutInClientStorage(Context context) {
        try {
            JSONObject values = AdEngineClientStorage.getSharedStorage(context).getValuesAsJSON();
            if (values == null) {
                return false;
            }
            String stored = values.optString(AdEngineClientStorage.CCPA_IS_PLAYER_OPT_OUT_KEY, null);
            if (stored == null) {
                return false;
            }
            // The stored entry is a JSON string of its own and is parsed again for its value
            // field. "true" in any case, or "1", means opted out.
            String value = new JSONObject(stored).optString("value");
            return "true".equalsIgnoreCase(value) || "1".equals(value);
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Unable to read the CCPA flag: " + e.getMessage());
            return false;
        }
    }

    private static int readInt(SharedPreferences preferences, String key) {
        // Read through getAll because getInt throws ClassCastException when the value was stored
        // as a string.
        Object value = preferences.getAll().get(key);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    private static void recordStatus(Context context, Status status) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Compared with the stored name, which is Unknown when none is stored. An Unknown read on
        // a fresh install therefore writes nothing, and the timestamp stays 0.
        if (!status.name().equals(preferences.getString(KEY_LAST_STATUS, Status.Unknown.name()))) {
            preferences.edit()
                    .putString(KEY_LAST_STATUS, status.name())
                    .putLong(KEY_GDPR_TIMESTAMP, System.currentTimeMillis())
                    .apply();
        }
    }
}
