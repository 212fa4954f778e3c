package com.meldelix.sdk.mobileads.auth;

/**
 * User authentication provider interface.
 */
public interface AuthProvider {

    /**
     * Refresh the user session using user authentication provider.
     *
     * @param callback  Listener for async operation
     * @param forceRefresh Defines whether user session refresh should be forced, or considered
     *       optional
     */
    void initializeUserSession(AbstractAuthCallback callback, boolean forceRefresh);

    /**
     * @return UserSession last authenticated
     */
    UserSession getUserSession();
}
