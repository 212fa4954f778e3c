/*
 * Relays custom content events to a Unity game object as plain strings, with values joined by
 * colons. Every callback does nothing when no object name was given. For loaded content,
 * UnityHelper both stores the list and builds the message. The click URL is never forwarded.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;

import java.util.List;

/**
 * Forwards custom content callbacks to a Unity game object. Loaded contents are kept by line item
 * id in UnityHelper, so the game's track calls can find them.
 */
public class UnityCustomContentDelegate implements CustomContentDelegate, UnityNativeInterface {

    private final String m_unityObjectName;

    public UnityCustomContentDelegate(String unityGameObjectName) {
        m_unityObjectName = unityGameObjectName;
    }

    @Override
    public void onLoadedCustomContent(List<CustomContent> customContents, String adSlotName) {
        if (m_unityObjectName != null) {
            // The message argument is built only inside this check, so without an object name the
            // loaded contents are not stored in UnityHelper either.
            UnityHelper.sendMessageInBackground(m_unityObjectName, METHOD_ON_CUSTOM_CONTENT_LOADED,
                    UnityHelper.addToCustomContentHashMapAndReturnMessage(customContents));
        }
    }

    @Override
    public void onFailedLoadCustomContent(String adSlotName, String cause) {
        if (m_unityObjectName != null) {
            // A slot "main" and cause "timeout" give "main:timeout".
            UnityHelper.sendMessageInBackground(m_unityObjectName, METHOD_ON_CUSTOM_CONTENT_FAILED_TO_LOAD,
                    adSlotName + ":" + cause);
        }
    }

    @Override
    public void onHandledClick(String adSlotName, String lineItemId, String clickUrl) {
        if (m_unityObjectName != null) {
            // Line item id comes first, reversing the parameter order. Line item "li42" in slot
            // "main" gives "li42:main".
            UnityHelper.sendMessageInBackground(m_unityObjectName, METHOD_ON_HANDLED_CLICK,
                    lineItemId + ":" + adSlotName);
        }
    }

    @Override
    public void onFailedHandleClick(String adSlotName, String lineItemId, String clickUrl, String error) {
        if (m_unityObjectName != null) {
            // The error is appended last, so "li42:main:network" for a network error.
            UnityHelper.sendMessageInBackground(m_unityObjectName, METHOD_ON_FAILED_HANDLE_CLICK,
                    lineItemId + ":" + adSlotName + ":" + error);
        }
    }
}
