// Stand-in for the Google Mobile Ads SDK (play-services-ads), written from its callers in this project.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.internal.StandInAdServer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Starts the SDK, holds the request configuration and opens the ad inspector. */
public final class MobileAds {
    public static final int AD_INSPECTOR_ERROR_INTERNAL = 0;
    public static final int AD_INSPECTOR_ERROR_NOT_IN_TEST_MODE = 3;
    public static final int AD_INSPECTOR_ERROR_ALREADY_OPEN = 4;

    /**
     * getVersion always returns this fixed 23.6.0 in this stub, while the SDK reports the version
     * of the library actually linked into the app.
     */
    private static final VersionInfo VERSION = new VersionInfo(23, 6, 0);
    private static final String MOBILE_ADS_CLASS_NAME = MobileAds.class.getName();

    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
    private static InitializationStatus initializationStatus;
    private static Dialog adInspector;

    private MobileAds() {
    }

    /**
     * Starts the SDK once; the listener hears, on the main thread, the status of each adapter
     * started (here the SDK itself: no mediation adapter is bundled).
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        final long start = SystemClock.elapsedRealtime();
        // Unlike the SDK, this stub contacts no mediation adapter. The first call builds a map
        // with one READY entry keyed by this class's name, and every later call reuses it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (initializationStatus == null) {
                final int latency = (int) (SystemClock.elapsedRealtime() - start);
                Map<String, AdapterStatus> statusMap = new HashMap<>();
                statusMap.put(MOBILE_ADS_CLASS_NAME, new AdapterStatus() {
                    @Override public State getInitializationState() { return State.READY; }

                    @Override public String getDescription() { return "Started."; }

                    @Override public int getLatency() { return latency; }
                });
                Map<String, AdapterStatus> status = Collections.unmodifiableMap(statusMap);
                initializationStatus = () -> status;
            }
            if (listener != null) {
                listener.onInitializationComplete(initializationStatus);
            }
        });
    }

    public static InitializationStatus getInitializationStatus() {
        return initializationStatus;
    }

    public static VersionInfo getVersion() {
        return VERSION;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Null passed to setRequestConfiguration.");
        }
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    /**
     * Opens the ad inspector over the activity. It opens only on a test device (the upper-case MD5
     * of the device's ANDROID_ID listed in the request configuration); the listener hears when it
     * closes, with null when it was closed by the user.
     */
    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        if (!(context instanceof Activity)) {
            listener.onAdInspectorClosed(new AdInspectorError(AD_INSPECTOR_ERROR_INTERNAL,
                    "Ad inspector needs an activity context.", StandInAdServer.DOMAIN));
            return;
        }
        if (adInspector != null && adInspector.isShowing()) {
            listener.onAdInspectorClosed(new AdInspectorError(AD_INSPECTOR_ERROR_ALREADY_OPEN,
                    "Ad inspector is already open.", StandInAdServer.DOMAIN));
            return;
        }
        String deviceId = hashedDeviceId(context);
        if (deviceId == null || !requestConfiguration.getTestDeviceIds().contains(deviceId)) {
            listener.onAdInspectorClosed(new AdInspectorError(AD_INSPECTOR_ERROR_NOT_IN_TEST_MODE,
                    "Ad inspector cannot be opened because the device is not in test mode.", StandInAdServer.DOMAIN));
            return;
        }
        // The SDK opens its own inspector interface. This stub shows only a plain dialog listing
        // the version, whether initialization ran, and the adapter names.
        Dialog dialog = new Dialog(context);
        dialog.setTitle("Ad inspector");
        TextView text = new TextView(context);
        text.setText("Google Mobile Ads SDK " + VERSION + "\nInitialized: " + (initializationStatus != null)
                + "\nAdapters: " + (initializationStatus != null ? initializationStatus.getAdapterStatusMap().keySet() : "[]"));
        dialog.setContentView(text);
        dialog.setOnDismissListener(d -> {
            adInspector = null;
            listener.onAdInspectorClosed(null);
        });
        adInspector = dialog;
        dialog.show();
    }

    private static String hashedDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(androidId.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
