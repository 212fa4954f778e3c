package com.meldelix.sdk.mobileads.execution;

/** A task run on an executor whose result goes to its completion block (see {@link CompletionBlock}). */
public abstract class AsyncExecutionBlock<T> implements Runnable {
    private final CompletionBlock<T> mCompletionBlock;

    public AsyncExecutionBlock(CompletionBlock<T> completionBlock) {
        mCompletionBlock = completionBlock;
    }

    protected abstract T execute();

    @Override
    public void run() {
        T result = execute();
        if (mCompletionBlock == null) {
            return;
        }
        if (mCompletionBlock.runOnBackgroundThread()) {
            mCompletionBlock.onComplete(result);
        } else {
            MainThreadExecutor.postResult(result, mCompletionBlock);
        }
    }
}
