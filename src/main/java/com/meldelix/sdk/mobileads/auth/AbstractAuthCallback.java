package com.meldelix.sdk.mobileads.auth;

/**
 * User session refresh callback.
 */
public abstract class AbstractAuthCallback {

    /**
     * Set once at construction and never changed, so each callback carries a fixed refresh policy
     * for the request it travels with.
     */
    private boolean mForceRefresh;

    /**
     * Constructor.
     *
     * @param forceRefresh True if the user session should be refreshed.
     */
    public AbstractAuthCallback(boolean forceRefresh) {
        mForceRefresh = forceRefresh;
    }

    /**
     * Called if user session refresh completed successfully.
     *
     * @param session User session token returned by the auth provider.
     */
    public abstract void onSuccess(UserSession session);

    /**
     * Called if user session refresh failed.
     *
     * @param errorMessage Error message reported by the auth provider.
     */
    public abstract void onError(String errorMessage);

    /**
     * Flag indicating whether the user session should be refreshed.
     *
     * True if the user session should be refreshed.
     */
    public boolean shouldForceRefresh() {
        return mForceRefresh;
    }
}
