/*
 * Parses a JSON string of dismissal settings into three immutable values: the dismissal type, the
 * delay in seconds and the close button position. It also decides from these values whether a
 * dismissal should be scheduled. The constructor does all the parsing once, and the getters and
 * shouldScheduleDismissal only read the final fields. Missing, unknown or unparsable input falls
 * back to NONE for both enums and Integer.MAX_VALUE for the delay, and shouldScheduleDismissal
 * returns false for those fallbacks.
 */
package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains options for what needs to be done for ad dismissal.
 */
public class DismissalOptions {
    private static final String LOG_TAG = DismissalOptions.class.getSimpleName();

    public static final String KEY_DISMISSAL_TYPE = "dismissalType";
    public static final String KEY_TIME_DELAY_IN_SECONDS = "timeDelayInSeconds";
    public static final String KEY_CLOSE_BUTTON_POSITION = "xButtonLocation";

    public enum DismissalType {
        NONE("none"),
        AUTO_CLOSE("auto-close"),
        USER_INITIATED("user-initiated");

        private final String mKey;

        DismissalType(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * Matches the key exactly and case-sensitively, and an unknown key or null (equals(null)
         * is false) yields NONE rather than an exception, e.g. "Auto-Close" gives NONE.
         */
        public static DismissalType getByKey(String key) {
            for (DismissalType type: values()) {
                if (type.getKey().equals(key)) {
                    return type;
                }
            }

            return NONE;
        }
    }

    public enum CloseButtonPosition {
        NONE("none"),
        TOP_LEFT("top-left"),
        TOP_RIGHT("top-right"),
        BOTTOM_LEFT("bottom-left"),
        BOTTOM_RIGHT("bottom-right");

        private final String mKey;

        CloseButtonPosition(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * Same lookup rule as DismissalType.getByKey: "top-right" gives TOP_RIGHT, while
         * "TOP-RIGHT" or null gives NONE.
         */
        public static CloseButtonPosition getByKey(String key) {
            for (CloseButtonPosition position: values()) {
                if (position.getKey().equals(key)) {
                    return position;
                }
            }

            return NONE;
        }
    }

    private final DismissalType mDismissalType;
    private final int mTimeDelayInSeconds;
    private final CloseButtonPosition mCloseButtonPosition;

    public DismissalOptions(String dismissalOptionsString) {
        // Starts from an empty object so that a null, empty or malformed string still reaches the
        // opt lookups below and every field takes its default; a parse failure discards the whole
        // string, not just the bad part.
        JSONObject dismissalJSONObject = new JSONObject();
        if (!TextUtils.isEmpty(dismissalOptionsString)) {
            try {
                dismissalJSONObject = new JSONObject(dismissalOptionsString);
            } catch (JSONException e) {
                AdLog.i(LOG_TAG, "Failed to parse dismissal options: " + e.getMessage());
            }
        }
        mDismissalType = DismissalType.getByKey(dismissalJSONObject.optString(KEY_DISMISSAL_TYPE, DismissalType.NONE.getKey()));
        // Integer.MAX_VALUE marks a missing or non-numeric delay, and shouldScheduleDismissal
        // rejects it.
        mTimeDelayInSeconds = dismissalJSONObject.optInt(KEY_TIME_DELAY_IN_SECONDS, Integer.MAX_VALUE);
        mCloseButtonPosition = CloseButtonPosition.getByKey(dismissalJSONObject.optString(KEY_CLOSE_BUTTON_POSITION, CloseButtonPosition.NONE.getKey()));
    }

    public DismissalType getDismissalType() {
        return mDismissalType;
    }

    public int getTimeDelayInSeconds() {
        return mTimeDelayInSeconds;
    }

    public CloseButtonPosition getCloseButtonPosition() {
        return mCloseButtonPosition;
    }

    public boolean shouldScheduleDismissal() {
        // First validate to see if the dismissal type is valid
        boolean validDismissalType;
        // Examples: user-initiated with 0 gives true, auto-close with 0 gives false, either type
        // with -1 or with no delay (MAX_VALUE) gives false, and NONE always gives false.
        switch (mDismissalType) {
            case USER_INITIATED:
                validDismissalType = mTimeDelayInSeconds >= 0;
                break;
            case AUTO_CLOSE:
                // An ad dismissal delay of 0 seconds is not treated as auto-close
                validDismissalType = mTimeDelayInSeconds > 0;
                break;
            default:
                validDismissalType = false;
        }

        return mDismissalType != DismissalType.NONE && validDismissalType && mTimeDelayInSeconds < Integer.MAX_VALUE;
    }
}
