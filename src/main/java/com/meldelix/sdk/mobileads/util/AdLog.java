package com.meldelix.sdk.mobileads.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

/**
 * The SDK's log. Debug, info and verbose lines are written only while the log is enabled;
 * warnings and errors always. Memory lines ({@link #m}) are written while the memory log is
 * enabled and carry the process's memory use.
 */
public final class AdLog {
    private static volatile boolean sEnabled = false;
    private static volatile boolean sMemoryLogEnabled = false;

    private AdLog() { }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isMemoryLogEnabled() {
        return sMemoryLogEnabled;
    }

    public static void setMemoryLogEnabled(boolean enabled) {
        sMemoryLogEnabled = enabled;
    }

    public static void d(String tag, String message) {
        if (sEnabled) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void i(String tag, String message) {
        if (sEnabled) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void v(String tag, String message) {
        if (sEnabled) {
            Log.v(tag, String.valueOf(message));
        }
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    /** Memory log: the message with the process's PSS and the device's available memory. */
    public static void m(String tag, String message, Context context) {
        if (!sMemoryLogEnabled) {
            return;
        }
        StringBuilder line = new StringBuilder(String.valueOf(message));
        line.append(" [pssKb=").append(Debug.getPss());
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                line.append(", availKb=").append(memoryInfo.availMem / 1024);
            }
        }
        line.append(']');
        Log.i(tag, line.toString());
    }
}
