/*
 * Result type delivered through the CompletionBlock of UserAuthProvider.authenticateUser, holding
 * a session and an error message in final fields.
 */
package com.meldelix.sdk.mobileads.auth;

public class UserSessionResult {

    private final UserSession mSession;
    private final String mErrorMessage;

    /**
     * Stores both arguments as given, with no null or consistency checks.
     */
    public UserSessionResult(UserSession session, String errorMessage) {
        mSession = session;
        mErrorMessage = errorMessage;
    }

    public UserSession getSession() {
        return mSession;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
