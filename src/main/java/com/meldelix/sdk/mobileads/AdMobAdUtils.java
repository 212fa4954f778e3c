/*
 * Registers the running device as an AdMob test device. The Android ID from secure settings is
 * hashed with MD5, written as 32 hex digits and upper-cased. The result becomes the only entry in
 * a new request configuration, which is passed to MobileAds.setRequestConfiguration. If the ID is
 * missing or MD5 is unavailable, each step passes null along, and registration is skipped with a
 * debug log.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class AdMobAdUtils {

    private static final String LOG_TAG = AdMobAdUtils.class.getSimpleName();

    /**
     * Registers this device as an AdMob test device, using the MD5 form of its ID
     * @param appContext Application context
     */
    public static void markDeviceAsTestDeviceInAdMob(Context appContext) {

        String TEST_DEVICE_ID = generateAdMobSupportedDeviceID(appContext);

        if (TextUtils.isEmpty(TEST_DEVICE_ID)) {
            AdLog.d(LOG_TAG, "Device ID is empty or null");
            return;
        }

        AdLog.d(LOG_TAG, String.format("Device ID: %s", TEST_DEVICE_ID.toUpperCase()));
        // The configuration is built from a fresh builder, so this ID is the only test device it
        // lists.
        List<String> listOfTestDevices = List.of(TEST_DEVICE_ID);
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTestDeviceIds(listOfTestDevices)
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);
    }


    private static String generateAdMobSupportedDeviceID(Context context) {
        String deviceId = getDeviceId(context);
        String md5DeviceId = GenerateMD5Hash(deviceId);
        // Null means the ID was empty or MD5 was unavailable. The check must come before
        // toUpperCase, which would throw on null.
        if (md5DeviceId == null) {
            return null;
        }
        return md5DeviceId.toUpperCase();
    }

    private static String GenerateMD5Hash(String inputString) {
        try {
            // Null or empty input skips hashing and returns null.
            if (!TextUtils.isEmpty(inputString)) {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] hash = digest.digest(inputString.getBytes(StandardCharsets.UTF_8));
                StringBuilder hexString = new StringBuilder();

                for (byte b : hash) {
                    // OR-ing with 0x100 always gives three hex digits, and substring(1, 3) drops
                    // the leading 1, so each byte becomes exactly two zero-padded digits. For
                    // example, byte 0x0A gives "10a" and keeps "0a", while byte -1 masks to 0xff,
                    // gives "1ff" and keeps "ff".
                    String hex = Integer.toHexString(0xff & b | 0x100);
                    hexString.append(hex.substring(1, 3));
                }

                return hexString.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            AdLog.e(LOG_TAG, "MD5 algorithm not found.");
        }

        return null;
    }

    private static String getDeviceId(Context context) {
        try {
            // This lookup can return null. Any exception, such as one from a null context, is
            // logged and also yields null.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Failed to retrieve device ID.", e);
        }

        return null;
    }
}
