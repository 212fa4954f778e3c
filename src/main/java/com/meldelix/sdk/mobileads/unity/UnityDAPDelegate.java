/*
 * Forwards DAP icon and full-screen ad callbacks to a Unity game object. Most events are sent as
 * plain strings of the form hash:surface, optionally followed by :value. The hash is the DAP
 * view's hash code, and the surface comes from the controller or is empty. Icon dismissal and
 * full-screen load instead use UnityHelper's structured sender, which adds loaded-ad details and a
 * rewarded flag. Both paths send nothing when the view or the object name is null, and the plain
 * path catches and logs any failure.
 */
package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.DAPController;
import com.meldelix.sdk.mobileads.DAPDelegate;
import com.meldelix.sdk.mobileads.DAPView;
import com.meldelix.sdk.mobileads.LoadedAdDetails;

public class UnityDAPDelegate extends DAPDelegate implements UnityNativeInterface {

    private static final String TAG = UnityDAPDelegate.class.getSimpleName();

    private static final String EMPTY_STRING = "";

    private DAPView m_dapView;
    private String m_unityObjectName;

    public UnityDAPDelegate(DAPView dapView, String unityGameObjectName) {
        m_dapView = dapView;
        m_unityObjectName = unityGameObjectName;
    }

    /**
     * Turns a null controller or a null surface name into an empty string, so the payload always
     * has a surface field.
     */
    private String getSurfaceName(DAPController dapController) {
        String surfaceName = EMPTY_STRING;
        if (dapController != null && dapController.getSurfaceName() != null) {
            surfaceName = dapController.getSurfaceName();
        }

        return surfaceName;
    }

    private void logError(String methodName, Throwable x) {
        StringBuffer sb = new StringBuffer();
        sb.append("Failed to send Unity message ");
        sb.append(methodName).append(" due to ");
        sb.append(x.getMessage());
        Log.e(TAG, sb.toString());
    }

    /**
     * The JSON form, used for icon dismissal and full-screen load. isRewardedAd is sent as a
     * boxed Boolean.
     */
    private void sendJsonMessageInBackground(String methodName, DAPController dapController, LoadedAdDetails loadedAd, boolean isRewardedAd) {
        if ((m_dapView != null) && (m_unityObjectName != null)) {
            // Unlike the plain path, this method catches nothing, so an exception from the helper
            // reaches the callback's caller.
            UnityHelper.sendNativeAdMessageInBackground(m_unityObjectName,
                    methodName,
                    m_dapView.hashCode(),
                    getSurfaceName(dapController),
                    null,
                    EMPTY_STRING,
                    loadedAd,
                    EMPTY_STRING,
                    Boolean.valueOf(isRewardedAd));
        }
    }

    private void sendMessageInBackground(String methodName, DAPController dapController, String value) {
        if ((m_dapView != null) && (m_unityObjectName != null)) {
            try {
                // Example: hash 12345, surface "store" and value "1" give "12345:store:1". A null
                // value drops the last field, giving "12345:store".
                StringBuilder surfaceNameBuilder = new StringBuilder()
                        .append(m_dapView.hashCode())
                        .append(":")
                        .append(getSurfaceName(dapController));

                if (value != null) {
                    surfaceNameBuilder.append(":").append(value);
                }

                UnityHelper.sendMessageInBackground(m_unityObjectName, methodName, surfaceNameBuilder.toString());
            } catch (Throwable x) {
                logError(methodName, x);
            }
        }
    }

    @Override
    public float getVolumeForExpandedDAPAd(DAPController controller) {
        // Always reports zero volume.
        float volume = 0.0f;
        return volume;
    }

    @Override
    public void onClickedDAPIcon(DAPController controller) {
        sendMessageInBackground("OnDAPIconClicked", controller, null);
    }

    @Override
    public void onClickedFullScreenAd(DAPController controller) {
        sendMessageInBackground("OnFullScreenAdClicked", controller, null);
    }

    @Override
    public void onDismissedDAPIcon(DAPController controller) {
        // An icon dismissal sends no loaded details and a false rewarded flag.
        sendJsonMessageInBackground("OnDAPIconDismissed", controller, null, false);
    }

    @Override
    public void onDismissedFullScreenAd(DAPController controller, boolean creditGranted) {
        // The flag is sent as "1" or "0" in the third field of the payload.
        String creditGrantedString = String.valueOf(creditGranted ? 1 : 0);
        sendMessageInBackground("OnFullScreenAdDismissed", controller, creditGrantedString);
    }

    @Override
    public void onDisplayedDAPIcon(DAPController controller) {
        sendMessageInBackground("OnDAPIconDisplayed", controller, null);
    }

    @Override
    public void onDisplayedFullScreenAd(DAPController controller) {
        sendMessageInBackground("OnFullScreenAdDisplayed", controller, null);
    }

    @Override
    public void onFailedDAPIcon(DAPController controller) {
        sendMessageInBackground("OnDAPIconFailedToDisplay", controller, null);
    }

    @Override
    public void onFailedMemoryThreshold(String stage, String placement) {
        // With no controller the surface field is empty, so the payload looks like "12345::"
        // followed by the stage.
        sendMessageInBackground("OnDAPFailedMemoryThreshold", null, stage);
    }

    @Override
    public void onFailedToDisplayFullScreenAd(DAPController controller) {
        sendMessageInBackground("OnFullScreenAdFailedToDisplay", controller, null);
    }

    @Override
    public void onFailedToLoadFullScreenAd(DAPController controller) {
        sendMessageInBackground("OnFullScreenAdFailedToLoad", controller, null);
    }

    @Override
    public void onLoadedDAPIcon(DAPController controller) {
        sendMessageInBackground("OnDapIconLoaded", controller, null);
    }

    @Override
    public void onLoadedFullScreenAd(DAPController controller, boolean isRewardedAd) {
        // The controller must be non-null here, because its full-screen details are read before
        // any check.
        sendJsonMessageInBackground("OnFullScreenAdLoaded", controller, controller.getFullScreenLoadedAdDetails(), isRewardedAd);
    }
}
