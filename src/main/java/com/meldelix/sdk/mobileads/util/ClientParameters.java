package com.meldelix.sdk.mobileads.util;

/** The game's identity as given to start: app id and version, the engine (Unity) version, client id. */
public class ClientParameters {
    private final String mAppId;
    private final String mAppVersion;
    private final String mAppName;
    private final int mClientId;

    public ClientParameters(String appId, String appVersion, String appName, int clientId) {
        mAppId = appId;
        mAppVersion = appVersion;
        mAppName = appName;
        mClientId = clientId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    /** UnityHelper.start passes the Unity version as the app name. */
    public String getUnityVersion() {
        return mAppName;
    }

    public int getClientId() {
        return mClientId;
    }
}
