package com.meldelix.sdk.mobileads.auth;

import android.content.Context;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;

/**
 * Interface definition which SDK providers must implement to provider the user's meldelix credentials to the
 * SDK, from the authentication gateway of their choosing
 */
public interface UserAuthProvider {

    /**
     * Authenticates the user and passes their user session back as a UserSessionResult, through the
     * onComplete method of the listener.
     *
     * @param context  an Android Context
     * @param listener the user session callback for asynchronous use.
     * @param userSession user session previously used
     */
    void authenticateUser(final Context context, final CompletionBlock<UserSessionResult> listener, UserSession userSession);
}
