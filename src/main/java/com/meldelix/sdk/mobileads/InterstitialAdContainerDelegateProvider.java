package com.meldelix.sdk.mobileads;

import android.util.SparseArray;

/**
 * Hands a full-screen container (InterstitialActivity, InterstitialTranslucentDialog) the delegate
 * that opened it. The delegate registers once and passes its int id in the Intent or the dialog;
 * the container looks it up. Ids start at 1, so a missing extra (0) finds no delegate.
 */
public final class InterstitialAdContainerDelegateProvider {

    private static final SparseArray<InterstitialAdContainerDelegate> sDelegates = new SparseArray<>();
    private static int sNextId = 1;

    private InterstitialAdContainerDelegateProvider() {
    }

    public static final class InterstitialAdContainerDelegateId {
        private final int mId;

        private InterstitialAdContainerDelegateId(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    public static synchronized InterstitialAdContainerDelegateId onDelegateCreated(
            InterstitialAdContainerDelegate delegate) {
        int id = sNextId++;
        sDelegates.put(id, delegate);
        return new InterstitialAdContainerDelegateId(id);
    }

    public static synchronized void onDelegateDestroyed(InterstitialAdContainerDelegateId delegateId) {
        if (delegateId != null) {
            sDelegates.remove(delegateId.getId());
        }
    }

    public static synchronized InterstitialAdContainerDelegate getDelegate(int id) {
        return sDelegates.get(id);
    }
}
