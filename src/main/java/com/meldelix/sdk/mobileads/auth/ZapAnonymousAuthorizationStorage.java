package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The anonymous identity on this device: a generated device id and the user id the server gave it. */
class ZapAnonymousAuthorizationStorage {
    private static final String PREFS = "com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_USER_ID = "anonymousUserId";

    private final SharedPreferences mPreferences;

    ZapAnonymousAuthorizationStorage(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The device id; one is made and kept the first time it is asked for. */
    synchronized String getDeviceId() {
        String deviceId = mPreferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            refreshDeviceId();
            deviceId = mPreferences.getString(KEY_DEVICE_ID, null);
        }
        return deviceId;
    }

    synchronized void setDeviceId(String deviceId) {
        mPreferences.edit().putString(KEY_DEVICE_ID, deviceId).commit();
    }

    synchronized void refreshDeviceId() {
        setDeviceId(UUID.randomUUID().toString());
    }

    synchronized String getAnonymousUserId() {
        return mPreferences.getString(KEY_USER_ID, null);
    }

    synchronized void setAnonymousUserId(String userId) {
        mPreferences.edit().putString(KEY_USER_ID, userId).commit();
    }
}
