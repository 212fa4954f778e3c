/*
 * Lets code post work to the Android main thread through one shared Handler. AsyncExecutionBlock
 * uses postResult to deliver results there.
 */
package com.meldelix.sdk.mobileads.execution;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** Runs work on the main looper. */
public final class MainThreadExecutor implements Executor {
    private static final MainThreadExecutor INSTANCE = new MainThreadExecutor();
    /**
     * Bound to the main looper rather than the calling thread's, so the class can be first loaded
     * from any thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MainThreadExecutor() { }

    public static MainThreadExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * A null block is ignored; otherwise the result is queued, never delivered inline, even when
     * called on the main thread.
     */
    public static <T> void postResult(final T result, final CompletionBlock<T> completionBlock) {
        if (completionBlock == null) {
            return;
        }
        INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                completionBlock.onComplete(result);
            }
        });
    }
}
