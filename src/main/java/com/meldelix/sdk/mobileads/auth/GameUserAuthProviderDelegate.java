package com.meldelix.sdk.mobileads.auth;

/**
 * Delegate callbacks for game's usage of {@link GameUserAuthProvider}
 */
public interface GameUserAuthProviderDelegate {

    /**
     * Called when a token is invalid. It is the responsibility of the delegate to reauthenticate
     * the user, after which the updated auth info should be posted to the UserContext.
     *
     * @param authToken the user's auth token.
     */
    void onInvalidToken(String authToken);
}
