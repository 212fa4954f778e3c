package com.meldelix.sdk.mobileads.util;

/** The game's identity as given to start: app id and version, the engine (Unity) version, client id. */
public class ClientParameters {
    private final String mAppId;
    private final String mAppVersion;
    private final String mUnityVersion;
    private final int mClientId;

    public ClientParameters(String appId, String appVersion, String unityVersion, int clientId) {
        mAppId = appId;
        mAppVersion = appVersion;
        mUnityVersion = unityVersion;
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
        return mUnityVersion;
    }

    public int getClientId() {
        return mClientId;
    }
}
