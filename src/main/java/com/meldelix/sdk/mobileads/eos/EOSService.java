/*
 * Runs at most one assignment fetch at a time and hands the result to the most recently supplied
 * completion block. fetchAssignments stores the callback and, unless a request is already in
 * flight, sets the in-progress flag and runs a FetchAssignmentsCall on the shared thread pool. The
 * call's completion goes through onResult, which clears the flag and invokes the stored callback.
 * The instance lock guards both the flag and the callback.
 */
package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.List;
import java.util.Map;

public class EOSService {
    private static final String LOG_TAG = EOSService.class.getSimpleName();

    private boolean mRequestInProgress = false;
    private CompletionBlock<FetchAssignmentsResult> mCompletionBlock;

    public synchronized void fetchAssignments(ApiToken apiToken,
                                    String appId,
                                    String playerId,
                                    int clientId,
                                    Map<String, String> gameAttributes,
                                    Map<String, Object> zadeAttributes,
                                    List<String> experiments,
                                    final CompletionBlock<FetchAssignmentsResult> completionBlock) {

        // This is stored before the in-progress check, so a call made while a request is pending
        // replaces the callback; when that request finishes, only the latest block receives the
        // result and earlier blocks are never called.
        mCompletionBlock = completionBlock;

        // The arguments of an overlapping call are discarded, so the result delivered is for the
        // first call's parameters.
        if (mRequestInProgress) {
            // We're already requesting assignments, do not send another.
            return;
        }

        mRequestInProgress = true;

        FetchAssignmentsCall apiCall = new FetchAssignmentsCall(apiToken,
                appId,
                playerId,
                clientId,
                gameAttributes,
                zadeAttributes,
                experiments);

        apiCall.execute(ServiceThreadPoolExecutor.getSharedThreadPool(),
                new CompletionBlock<FetchAssignmentsResult>() {
                // Returning true marks this completion to run on a background thread rather than
                // the caller's.
                @Override
                public boolean runOnBackgroundThread() {
                    // Run on backgroundThread.
                    return true;
                }

                @Override
                public void onComplete(FetchAssignmentsResult apiCallResult) {
                    if (AdLog.isEnabled()) {
                        AdLog.d(LOG_TAG, String.format("EOS Service assignment call completed."));
                    }
                    onResult(apiCallResult);
                }
            });
    }

    /**
     * The flag is reset and the callback copied under the lock, but the callback runs outside it,
     * so caller code never holds this lock, and a fetch issued from the callback starts a fresh
     * request because the flag is already cleared.
     */
    void onResult(FetchAssignmentsResult apiCallResult) {
        final CompletionBlock<FetchAssignmentsResult> completionBlock;
        synchronized (this) {
            mRequestInProgress = false;
            completionBlock = mCompletionBlock;
        }
        completionBlock.onComplete(apiCallResult);
    }
}
