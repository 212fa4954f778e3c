package com.meldelix.sdk.mobileads.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;

import java.util.HashMap;

/**
 * Memory figures for the memory-threshold feature. All sizes are in kilobytes. The threshold
 * ({@link MeldelixAdsManager#getMemoryThreshold()}) is the share, in percent, of the device's
 * total memory that the app's PSS may use; 0 means no limit.
 */
public final class MemoryUtils {
    private MemoryUtils() { }

    /** The device's total memory in bytes, or 0 when it can't be read. */
    public static long getTotalMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        return memoryInfo != null ? memoryInfo.totalMem : 0;
    }

    /**
     * Keys: USED_PSS, AVAILABLE_PSS, THRESHOLD_PSS, TOTAL_DEVICE_MEM (Long, kB),
     * IS_WITHIN_MEMORY_THRESHOLD (Boolean), MESSAGE (String).
     */
    public static HashMap<String, Object> getWithinMemoryThresholdInfo(Context context, String stage) {
        long usedPss = Debug.getPss();
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        long totalKb = memoryInfo != null ? memoryInfo.totalMem / 1024 : 0;
        long availableKb = memoryInfo != null ? memoryInfo.availMem / 1024 : 0;
        long thresholdPercent = MeldelixAdsManager.getMemoryThreshold();
        long thresholdPss = thresholdPercent > 0 ? totalKb * thresholdPercent / 100 : 0;
        boolean within = thresholdPss <= 0 || usedPss < thresholdPss;

        HashMap<String, Object> info = new HashMap<>();
        info.put("USED_PSS", usedPss);
        info.put("AVAILABLE_PSS", availableKb);
        info.put("THRESHOLD_PSS", thresholdPss);
        info.put("TOTAL_DEVICE_MEM", totalKb);
        info.put("IS_WITHIN_MEMORY_THRESHOLD", within);
        info.put("MESSAGE", String.format("%s: usedPss=%dkB thresholdPss=%dkB available=%dkB total=%dkB%s",
                stage, usedPss, thresholdPss, availableKb, totalKb, within ? "" : " (over memory threshold)"));
        return info;
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }
}
