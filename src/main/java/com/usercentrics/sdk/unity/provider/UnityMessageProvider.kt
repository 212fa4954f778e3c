package com.usercentrics.sdk.unity.provider

import com.unity3d.player.UnityPlayer

/** Sends a message to a method of a Unity game object. */
internal class UnityMessageSender {
    fun sendUnityMessage(gameObjectName: String, methodName: String, message: String) {
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, message)
    }
}

internal class UnityMessageProvider {
    fun provide() = UnityMessageSender()
}
