package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.ZIGAdDetails;
import com.meldelix.sdk.mobileads.ZIGDelegate;
import com.meldelix.sdk.mobileads.MeldelixInGameController;

/*
 * This class is the bridge between the Java side of ZIG support and native Unity. For every 
 * call it receives, it sends a message to the Unity object for 
 * the specific ZIG identified by the hashcode()
 */
public class UnityZIGDelegate implements ZIGDelegate, UnityNativeInterface {

    private static final String TAG = UnityZIGDelegate.class.getSimpleName();
    private String m_unityObjectName;

    public UnityZIGDelegate(String unityObjectName) {
        m_unityObjectName = unityObjectName;
    }

    private void logError(String methodName, Throwable thrown) {
        final StringBuffer message = new StringBuffer("Failed to send Unity message ");
        message.append(methodName);
        message.append(" due to ").append(thrown.getMessage());

        Log.e(TAG, message.toString());
    }

    private void sendMessageInBackground(String methodName, MeldelixInGameController inGameController, ZIGAdDetails ziginfo) {
        // Without a controller there is no hashCode to address, so the message is dropped.
        if (inGameController == null || m_unityObjectName == null) {
            return;
        }

        // The controller's hashCode tells Unity which ZIG the message belongs to.
        UnityHelper.sendNativeZigAdMessageInBackground(m_unityObjectName, methodName, inGameController.hashCode(), ziginfo);
    }

    @Override
    public void onAvailableZIGAdDetails(MeldelixInGameController inGameController, ZIGAdDetails ziginfo) {
        sendMessageInBackground("OnZIGAdAvailable", inGameController, ziginfo);
    }

    @Override
    public void onFailedToLoadZIG(MeldelixInGameController inGameController) {
        // A failed load has no details, so null is passed for ziginfo.
        sendMessageInBackground("OnZIGAdFailed", inGameController, null);
    }

}
