package com.meldelix.sdk.mobileads.adengine;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/** One value of the ad engine's client storage with its expiry (epoch milliseconds). */
public class ClientStorageValue {
    private static final String VALUE = "value";
    private static final String EXPIRATION = "expiration";

    private String mValue;
    private long mExpiration;

    public ClientStorageValue() {
    }

    public ClientStorageValue(String value, long expiration) {
        mValue = value;
        mExpiration = expiration;
    }

    /** {"value": v, "expiration": seconds from now (optional, else the default)}. */
    public void set(JSONObject command, int defaultExpirationSeconds) throws JSONException {
        mValue = command.getString(VALUE);
        setExpiration(command, defaultExpirationSeconds);
    }

    /** Adds the command's numeric value to the stored one (0 when there is none or it is not a number). */
    public void incrBy(JSONObject command, int defaultExpirationSeconds) throws JSONException {
        double increment = command.getDouble(VALUE);
        double current = 0;
        if (mValue != null) {
            try {
                current = Double.parseDouble(mValue);
            } catch (NumberFormatException ignored) {
                current = 0;
            }
        }
        double sum = current + increment;
        mValue = sum == Math.rint(sum) && !Double.isInfinite(sum) ? String.valueOf((long) sum) : String.valueOf(sum);
        setExpiration(command, defaultExpirationSeconds);
    }

    private void setExpiration(JSONObject command, int defaultExpirationSeconds) {
        long seconds = command.optLong(EXPIRATION, 0);
        if (seconds <= 0) {
            seconds = defaultExpirationSeconds;
        }
        mExpiration = System.currentTimeMillis() + seconds * 1000L;
    }

    public JSONObject getJSON(boolean includeExpiration) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(VALUE, mValue);
        if (includeExpiration) {
            json.put(EXPIRATION, mExpiration);
        }
        return json;
    }

    public String getValue() {
        return mValue;
    }

    public boolean shouldBePurged(Date now) {
        return mExpiration <= now.getTime();
    }
}
