package com.meldelix.sdk.mobileads.execution;

/** Receives the result of an asynchronous task: on the main thread unless {@link #runOnBackgroundThread()}. */
public interface CompletionBlock<T> {
    void onComplete(T result);

    default boolean runOnBackgroundThread() {
        return false;
    }
}
