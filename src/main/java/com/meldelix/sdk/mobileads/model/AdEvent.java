/*
 * Represents an analytics event as a flat JSON object of fields, plus a database row id and an
 * attempt counter. It also supplies the cause and state enums whose code strings are placed into
 * those fields. A fresh event writes its type and timestamp into the fields. An event built from a
 * database cursor parses the stored JSON back and restores the id and attempt count. Chained set
 * methods add fields, serializeToDb produces the row values, and toJSONObject returns a shallow
 * copy of the fields. ATTEMPT_COMPARATOR orders events by attempt count, fewest first.
 */
package com.meldelix.sdk.mobileads.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdEvent extends DatabaseModel {

    public static final String LOG_TAG = AdEvent.class.getSimpleName();

    public interface DbFields {
        String ID = "_id";
        String ATTEMPTS = "attempts";
        String CUSTOM_FIELDS = "customFields";
        String PENDING = "pending";
    }

    public interface Json {
        String TIMESTAMP = "timestamp";
        String TYPE = "type";
        String ATTEMPTS = "attempts";
    }

    public enum MemoryState {
        /**
         * measurement taken before precache starts
         */
        BeforePrecache("BEFORE_PRECACHE"),

        /**
         * measurement taken after precache completes
         */
        AfterPrecache("AFTER_PRECACHE"),

        /**
         * measurement taken before showing ad to player
         */
        BeforeShow("BEFORE_SHOW"),

        /**
         * measurement after ad animation completes
         */
        AfterShow("AFTER_SHOW");

        public final String memoryString;

        MemoryState(String memoryString) {
            this.memoryString = memoryString;
        }
    }

    public enum DiscardCause {
        /**
         * The ad was destroyed.
         */
        Destroyed("DESTROYED"),

        /**
         * The precached ad expired.
         */
        PrecacheExpired("PRECACHE_EXPIRED");

        public final String causeString;

        DiscardCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum DisplayState {
        Idle("idle"),
        Waiting("waiting"),
        Opening("opening"),
        Displayed("displayed");

        public final String stateString;

        DisplayState(String stateString) {
            this.stateString = stateString;
        }
    }

    /**
     * Each constant carries the exact code string to report. The Java name and the code can
     * differ, as with MemoryThreshold reporting LOW_MEMORY.
     */
    public enum FailedLoadAdCause {
        AdAbandoned("AD_ABANDONED"),
        NoSelectAdsResult("NO_SELECT_ADS_RESULT"),
        InvalidSelectAdsResult("INVALID_SELECT_ADS_RESULT"),
        Unfulfilled("UNFULFILLED"),
        LoadLineItemFailed("LOAD_LINE_ITEM_FAILED"),
        Timeout("TIMEOUT"),
        MemoryThreshold("LOW_MEMORY"),
        LoadingContinued("LOADING_CONTINUED");

        public final String causeString;

        FailedLoadAdCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum FailedAdCause {
        AdAbandoned("AD_ABANDONED"),
        NoAd("NO_AD"),
        Unfulfilled("UNFULFILLED"),
        LoadFailed("LOAD_FAILED"),
        DisplayFailed("DISPLAY_FAILED"),
        MemoryThreshold("LOW_MEMORY"),
        InvalidURL("INVALID_URL");

        public final String causeString;

        FailedAdCause(String causeString) {
            this.causeString = causeString;
        }
    }

    /**
     * Holds cause codes as a string of '0'/'1' characters where code n sits at index n-1. It has
     * at least 40 positions, so the defined codes 28 and 29 always fit.
     */
    public static class UnfulfilledBitmask {
        public static final int CLIENT_TARGETING_FAILED_C28 = 28;
        public static final int PROVIDER_FAILED_C29 = 29;

        private final char[] mBitmask;

        /**
         * Parses a unfulfilled bitmask and returns the UnfulfilledBitmask object.
         * @param bitmask The bit mask of unfulfilled cause codes listed in a bit position
         *        that monotonically increases with the cause code.
         */
        public static UnfulfilledBitmask createBitmask(String bitmask) {
            // A null input yields no mask rather than an all-zero one.
            if (bitmask == null) {
                return null;
            }
            return new UnfulfilledBitmask(bitmask);
        }

        public UnfulfilledBitmask() {
            // Forty '0' characters, with code 28 at index 27 and code 29 at index 28.
            mBitmask = new char[40]; // C28 and C29
            Arrays.fill(mBitmask, '0');
        }

        public UnfulfilledBitmask(String bitmask) {
            // The array length is the larger of 40 and the input length. A short input is padded
            // on the right with '0': "101" becomes "101" followed by 37 zeros. A longer input
            // keeps every character.
            mBitmask = new char[Math.max(40, bitmask.length())]; // C28 and C29
            Arrays.fill(mBitmask, '0');
            for (int i = 0; i < bitmask.length(); ++i) {
                mBitmask[i] = bitmask.charAt(i);
            }
        }

        /**
         * Adds a cause code the unfulfilled cause bitmask.
         * @param causeCode The cause code.
         */
        public void addCauseCode(int causeCode) {
            // Codes are 1-based, so adding 29 sets index 28. Codes past the array length are
            // ignored. A code of 0 or below gives a negative index, which the array access rejects
            // with an exception.
            int index = causeCode - 1;
            if (index < mBitmask.length) {
                mBitmask[index] = '1';
            }
        }

        public String getBitmask() {
            return new String(mBitmask);
        }
    }

    public enum RestartState {
        Never("never"),
        Loading("loading"),
        Complete("complete");

        public final String stateString;

        RestartState(String stateString) {
            this.stateString = stateString;
        }
    }

    public enum FailedLoadLineItemCause {
        AdAbandoned("AD_ABANDONED"),
        LoadContentTimeout("LOAD_CONTENT_TIMEOUT"),
        InvalidLineItem("INVALID_LINE_ITEM"),
        ContentUnsupported("CONTENT_UNSUPPORTED"),
        InvalidContent("INVALID_CONTENT"),
        ProviderFailed("PROVIDER_FAILED"),
        LoadContentFailed("LOAD_CONTENT_FAILED");

        public final String causeString;

        FailedLoadLineItemCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum FailedSelectAdsCause {
        Offline("OFFLINE"),
        Http("HTTP"),
        AuthException("AUTH_EXCEPTION"),
        AuthExpired("AUTH_EXPIRED"),
        NoData("NO_DATA"),
        InvalidData("INVLAID_DATA");

        public final String causeString;

        FailedSelectAdsCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum ReservebidAbortCause {
        ShowBeforeTimeout("SHOW_BEFORE_TIMEOUT"),
        ShowBeforeLoad("SHOW_BEFORE_LOAD"),
        LoadFailed("LOAD_FAILED"),
        FailedToFetchABetterPrice("FAILED_TO_FETCH_A_BETTER_PRICE"),
        BidfloorDisrespected("BIDFLOOR_DISRESPECTED");

        public final String causeString;

        ReservebidAbortCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum ATSFailureCause {
        CcpaOptOut("CCPA_OPT_OUT"),
        GdprOptOut("GDPR_OPT_OUT"),
        AlreadyInitialized("ALREADY_INITIALIZED"),
        InvalidConfiguration("INVALID_CONFIGURATION"),
        SdkInitializationError("SDK_INITIALIZATION_ERROR"),
        NotInitialized("NOT_INITIALIZED"),
        InvalidHashedIdentifiers("INVALID_HASHED_IDENTIFIERS"),
        NullEnvelope("SDK_NULL_ENVELOPE_GENERATED");

        public final String causeString;

        ATSFailureCause(String causeString) {
            this.causeString = causeString;
        }
    }

    public enum ReservebidSkipCause {
        NetworkBlocked("NETWORK_BLOCKED"),
        InvalidCpm("INVALID_CPM"),
        InvalidIncrementData("INVALID_INCREMENT_DATA"),
        InvalidBidfloor("INVALID_BIDFLOOR"),
        AdUnitUnavailable("AD_UNIT_UNAVAILABLE"),
        CpmOutOfBounds("CPM_OUT_OF_BOUNDS"),
        FrequencyCapped("FREQUENCY_CAPPED"),
        FirstPartyAd("FIRST_PARTY_AD"),
        AdUnitInUse("AD_UNIT_IN_USE"),
        ImpressionDepthTooLow("IMPRESSION_DEPTH_TOO_LOW"),
        PalMappedSlotFallback("PAL_MAPPED_SLOT_FALLBACK");

        // itemized details used to report the specific reason for skipping
        public static final String DETAILS_AD_UNIT_UNAVAILABLE = "adunitUnavailable";
        public static final String DETAILS_INVALID_INCREMENT = "invalidIncrement";

        public final String reasonString;

        ReservebidSkipCause(String reasonString) {
            this.reasonString = reasonString;
        }
    }

    /**
     * Sorts ascending by attempt count, so events with the fewest attempts come first; equal
     * counts compare as 0.
     */
    public static Comparator<AdEvent> ATTEMPT_COMPARATOR = new Comparator<AdEvent>() {
        @Override
        public int compare(AdEvent l, AdEvent r) {
            if (l.getAttemptCount() < r.getAttemptCount()) {
                return -1;
            } else if (l.getAttemptCount() == r.getAttemptCount()) {
                return 0;
            }
            return 1;
        }
    };

    /**
     * Null until setId is called or the event is loaded from a cursor. serializeToDb stores it
     * as-is, so a fresh event writes a null id.
     */
    private Long mId;
    private int mAttempts = 0;
    /**
     * Every event field, including type and timestamp, lives in this one object. Loading from a
     * cursor replaces it wholesale.
     */
    private JSONObject mFields = new JSONObject();

    public AdEvent(String type) {
        this(type, System.currentTimeMillis());
    }

    public AdEvent(String type, JSONObject fields) {
        this(type, System.currentTimeMillis(), fields);
    }

    public AdEvent(String type, long timestamp) {
        this(type, timestamp, null);
    }

    /**
     * Caller fields are copied first and type and timestamp are written after, so caller entries
     * with those keys are overwritten. A JSONException is logged, and the event keeps whatever
     * fields were stored before it.
     */
    public AdEvent(String type, long timestamp, JSONObject fields) {
        try {
            if (fields != null) {
                copyJSON(fields, mFields);
            }
            mFields.put(Json.TYPE, type);
            mFields.put(Json.TIMESTAMP, timestamp);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }
    }

    /**
     * Restores id, attempts and fields from the row's columns. Type and timestamp are not separate
     * columns; they come back only inside the stored field JSON. A malformed stored JSON string
     * throws JSONException to the caller.
     */
    public AdEvent(Cursor cursor) throws JSONException {
        mId = getLong(cursor, DbFields.ID);
        mAttempts = getInt(cursor, DbFields.ATTEMPTS);
        String customFields = getString(cursor, DbFields.CUSTOM_FIELDS);
        if (customFields != null) {
            mFields = new JSONObject(customFields);
        } else {
            mFields = new JSONObject();
        }
    }

    /**
     * A null string is skipped rather than stored, so any previous value for the key is kept. The
     * boolean and long overloads store their value unconditionally.
     */
    public AdEvent set(String key, String val) {
        if(val != null) {
            try {
                mFields.put(key, val);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
            }
        }
        return this;
    }

    public AdEvent set(String key, boolean val) {
        try {
            mFields.put(key, val);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Excption adding to JSON when creating event: " + e.getLocalizedMessage());
        }
        return this;
    }

    public AdEvent set(String key, long val) {
        try {
            mFields.put(key, val);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }
        return this;
    }

    /**
     * Wraps the map in a new JSONObject so it is stored as a nested object. A JSONException is
     * logged and the event is returned unchanged.
     */
    public AdEvent set(String key, Map val) {
        try {
            mFields.put(key, new JSONObject(val));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding HashMap value to JSON when creating event: " + e.getLocalizedMessage());
        }
        return this;
    }

    public boolean hasKey(String key) {
        return mFields.has(key);
    }

    /**
     * These reads are lenient: a missing key gives an empty string, false or 0 rather than an
     * exception. Use hasKey to tell a missing key from a stored default value.
     */
    public String getString(String key) {
        return mFields.optString(key);
    }

    public boolean getBoolean(String key) {
        return mFields.optBoolean(key);
    }

    public long getLong(String key) {
        return mFields.optLong(key);
    }

    /**
     * Generates the JSON for this event object.
     * @return {JSONObject} The JSON object for the event.
     */
    public JSONObject toJSONObject() {
        // Returns a copy, so callers can add or remove top-level keys without touching the stored
        // fields. Nested values are still shared with the original.
        JSONObject res = new JSONObject();
        try {
            copyJSON(mFields, res);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }
        return res;
    }

    /**
     * The fields are stored as JSON text in one column, which the cursor constructor parses back.
     */
    public ContentValues serializeToDb() {
        ContentValues content = new ContentValues();
        content.put(DbFields.ID, mId);
        content.put(DbFields.ATTEMPTS, mAttempts);
        content.put(DbFields.CUSTOM_FIELDS, mFields.toString());
        return content;
    }

    /**
     * Generates the JSON for this event object.
     * @return {String} The JSON string for the event.
     */
    @Override
    public String toString() {
        return String.valueOf(toJSONObject());
    }

    public Long getId() {
        return mId;
    }

    public AdEvent setId(long id) {
        mId = id;
        return this;
    }

    /**
     * The new count is persisted only when serializeToDb is next called and its values written.
     */
    public void incrementAttemptCount() {
        ++mAttempts;
    }

    public int getAttemptCount() {
        return mAttempts;
    }

    /**
     * Makes a shallow, top-level copy. Each value object is put into the target as-is, overwriting
     * any existing entry with the same key.
     */
    private static void copyJSON(JSONObject src, JSONObject trg) throws JSONException {
        Iterator<String> iter = src.keys();
        while (iter.hasNext()) {
            String k = iter.next();
            Object v = src.get(k);
            trg.put(k, v);
        }
    }
}
