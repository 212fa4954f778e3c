// Stand-in for the Amazon Publisher Services (APS / DTB) SDK, written from its callers in this project.
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

/** Registers the app (its APS app key) with the SDK; requests need it first. */
public class AdRegistration {
    private static final String VERSION = "aps-android-9.10.2";
    private static AdRegistration instance;

    private final String appKey;
    private final Context context;
    private static String[] mraidSupportedVersions = new String[0];
    private static MRAIDPolicy mraidPolicy = MRAIDPolicy.AUTO_DETECT;
    private static boolean loggingEnabled;

    private AdRegistration(String appKey, Context context) {
        this.appKey = appKey;
        this.context = context;
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (appKey == null || appKey.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid app key: " + appKey);
        }
        if (context == null) {
            throw new IllegalArgumentException("Invalid context");
        }
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new AdRegistration(appKey, context.getApplicationContext() != null ? context.getApplicationContext() : context);
            if (loggingEnabled) Log.i("AdRegistration", "Registered app key " + appKey);
        }
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    static synchronized String getAppKey() {
        return instance != null ? instance.appKey : null;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidSupportedVersions = versions != null ? versions.clone() : new String[0];
    }

    public static String[] getMRAIDSupportedVersions() {
        return mraidSupportedVersions.clone();
    }

    /**
     * The MRAID versions and policy are only stored in this stub; no request here reads them.
     */
    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static MRAIDPolicy getMRAIDPolicy() {
        return mraidPolicy;
    }

    public static void enableLogging(boolean enable) {
        loggingEnabled = enable;
    }

    public static String getVersion() {
        return VERSION;
    }
}
