package com.meldelix.sdk.mobileads;

import android.os.Looper;

/** The thread the SDK was started on (set by MeldelixAdsManager.start). */
public final class ThreadChecker {
    public static Thread MAIN_THREAD = Looper.getMainLooper().getThread();

    private ThreadChecker() { }

    public static boolean isOnMainThread() {
        return Thread.currentThread() == MAIN_THREAD;
    }
}
