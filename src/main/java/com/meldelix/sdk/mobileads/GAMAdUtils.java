/*
 * Registers the current device as a Google Mobile Ads test device. markDeviceAsTestDeviceInGAM
 * reads the ANDROID_ID setting and hashes it with MD5 into an uppercase 32-character hex string.
 * It then installs that string as the only test device ID in a new global RequestConfiguration. A
 * null context, an empty ID or a missing MD5 provider yields null, and no configuration is set.
 */
package com.meldelix.sdk.mobileads;

import android.content.ContentResolver;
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

public class GAMAdUtils {
    private static final String LOG_TAG = GAMAdUtils.class.getSimpleName();
    public static void markDeviceAsTestDeviceInGAM(Context context) {

        String deviceID = useMD5OnDeviceIdToGenerateGAMSupportedDeviceID(context);

        if (!TextUtils.isEmpty(deviceID)) {
            AdLog.d(LOG_TAG, String.format("Device ID: %s", deviceID.toUpperCase()));
            List<String> testDeviceIds = List.of(deviceID);
            RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(testDeviceIds)
                    .build();
            MobileAds.setRequestConfiguration(requestConfiguration);
        } else {
            AdLog.d(LOG_TAG, "Device ID is empty or null");
        }
    }

    private static String useMD5OnDeviceIdToGenerateGAMSupportedDeviceID(Context context) {
        String deviceId = getDeviceId(context);
        String md5DeviceId = GenerateMD5Hash(deviceId);
        return md5DeviceId == null ? null : md5DeviceId.toUpperCase();
    }

    private static String GenerateMD5Hash(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");

                byte[] digest = messageDigest.digest(deviceId.getBytes(StandardCharsets.UTF_8));
                StringBuilder hexString = new StringBuilder();

                for (byte hash : digest) {
                    // (0xFF & hash) | 0x100 forces three hex digits, so substring(1, 3) keeps a
                    // zero-padded pair: byte 0x0A becomes 0x10A, "10a", then "0a", and byte -1
                    // becomes 0x1FF, then "ff".
                    hexString.append(Integer.toHexString(0xFF & hash | 0x100).substring(1, 3));
                }
                return hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                AdLog.e(LOG_TAG, "MD5 algorithm not found.");
            }
        }
        return null;
    }

    private static String getDeviceId(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Failed to retrieve device ID.", e);
            return null;
        }
    }
}
