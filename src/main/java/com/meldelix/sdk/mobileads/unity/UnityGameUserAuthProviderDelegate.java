/*
 * Relays invalid-token notices from the game user auth provider to a named Unity object as an
 * "OnInvalidToken" message carrying the expired token. When no object name was given, notices are
 * silently dropped.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.auth.GameUserAuthProviderDelegate;

public class UnityGameUserAuthProviderDelegate implements GameUserAuthProviderDelegate, UnityNativeInterface{
    private String mUnityObjectName;

    public UnityGameUserAuthProviderDelegate(String unityObjectName) {
        mUnityObjectName = unityObjectName;
    }

    @Override
    public void onInvalidToken(String expiredToken) {
        if (this.mUnityObjectName != null) {
            UnityHelper.sendMessageInBackground(this.mUnityObjectName, "OnInvalidToken", expiredToken);
        }
    }
}
