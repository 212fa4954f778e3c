package com.meldelix.sdk.mobileads.service;

/** The credentials an API call carries: the player's network id (snid) and zid, the app, and the auth token. */
public class ApiToken {
    private final int mSnid;
    private final String mAppId;
    private final String mZid;
    private final String mSessionKey;
    private final String mAuthToken;

    public ApiToken(int snid, String appId, String zid, String sessionKey, String authToken) {
        mSnid = snid;
        mAppId = appId;
        mZid = zid;
        mSessionKey = sessionKey;
        mAuthToken = authToken;
    }

    public int getSnid() {
        return mSnid;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getZid() {
        return mZid;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public String getAuthToken() {
        return mAuthToken;
    }
}
