/*
 * Forwards rewarded-ad lifecycle callbacks to a named Unity object as JSON messages sent in the
 * background through UnityHelper. Most callbacks go through one of two sendJsonMessageInBackground
 * overloads, which pass the ad's hashCode, the surface name, an impression id and loaded-ad
 * details. Dismissal and high-value evaluation instead build their own map and serialize it with
 * ZMobileAdUtils.serializeToJson. The rewarded ad and the Unity object name are fixed at
 * construction, and the send paths skip the message when either is null. Failures while sending
 * dismissal, memory-threshold, failed-load and high-value messages are caught and logged, not
 * rethrown.
 */
package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.LoadedAdDetails;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.RewardedAdDelegate;
import com.meldelix.sdk.mobileads.RewardedController;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This class provides rewarded ad delegate implementation for unity specific
 * integration. The methods are having native interface implementation.
 * 
 * 
 */
public class UnityRewardedAdDelegate implements RewardedAdDelegate, UnityNativeInterface {

    private static final String TAG = "UnityRewardedAdDelegate";

    /**
     * Filler for message slots that have no value, so Unity receives an empty string rather than
     * null.
     */
    protected static final String EMPTY_STRING = "";
    /**
     * Its hashCode is sent with every message as the object identifier, and its loaded-ad details
     * supply the payload of most messages.
     */
    protected RewardedAd m_rewardedAd;
    /**
     * Target Unity object for all messages; when null, the send paths return without sending.
     */
    protected String m_unityObjectName;

    public UnityRewardedAdDelegate(RewardedAd rewardedAd, String unityObjectName) {
        this.m_rewardedAd = rewardedAd;
        this.m_unityObjectName = unityObjectName;
    }

    /**
     * The controller must be non-null here, because its surface name is read directly even though
     * getImpressionId tolerates null; the third string slot and the last slot are sent empty.
     */
    private void sendJsonMessageInBackground(RewardedController rewardedController, String methodName,
            LoadedAdDetails loadedAdDetails) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            UnityHelper.sendNativeAdMessageInBackground(m_unityObjectName, methodName, m_rewardedAd.hashCode(),
                    formatSurfaceName(rewardedController.getSurfaceName()), getImpressionId(rewardedController), EMPTY_STRING,
                    loadedAdDetails, EMPTY_STRING);
        }
    }

    /**
     * Variant without a controller: impression id is always empty, and stage fills the last
     * slot.
     */
    private void sendJsonMessageInBackground(String methodName, String surfaceName, String stage) {
        if (m_rewardedAd != null && m_unityObjectName != null) {
            UnityHelper.sendNativeAdMessageInBackground(m_unityObjectName, methodName, m_rewardedAd.hashCode(),
                    formatSurfaceName(surfaceName), EMPTY_STRING, EMPTY_STRING, m_rewardedAd.getLoadedAdDetails(),
                    stage);
        }
    }

    /**
     * Only null is replaced, with an empty string; any other value, including an empty one, passes
     * through unchanged.
     */
    protected String formatSurfaceName(String surfaceName) {
        if (surfaceName == null) {
            surfaceName = EMPTY_STRING;
        }

        return surfaceName;
    }

    /**
     * A null controller gives an empty id; otherwise the controller derives the id from its own ad
     * result and request id.
     */
    protected String getImpressionId(RewardedController rewardedController) {
        if (rewardedController == null) {
            return EMPTY_STRING;
        }

        return rewardedController.getImpressionId(rewardedController.getAdResult(), rewardedController.getRequestId());
    }

    /**
     * Builds, for example, "Failed to send Unity message OnRewardedAdDismissed due to <message>
     * with impressionId <id>"; the impressionId suffix is left off when null is passed, as the
     * memory-threshold and failed-load callers do.
     */
    protected void logError(String methodName, String impressionId, Throwable thrown) {
        final StringBuffer message = new StringBuffer("Failed to send Unity message ");
        message.append(methodName);
        message.append(" due to ").append(thrown.getMessage());

        if (impressionId != null) {
            message.append(" with impressionId ").append(impressionId);
        }
        Log.e(TAG, message.toString());

    }

    @Override
    public void onClickedAd(RewardedController rewardedController) {
        sendJsonMessageInBackground(rewardedController, "OnRewardedAdClicked", m_rewardedAd.getLoadedAdDetails());
    }

    @Override
    public void onDismissedAd(RewardedController rewardedController) {
        if (m_rewardedAd == null || m_unityObjectName == null) {
            return;
        }

        // Computed before the try so that the catch block can include it in the error log.
        final String impressionId = getImpressionId(rewardedController);
        try {
            // The boolean credit flag is sent as the string "1" or "0".
            final int didReceiveReward = rewardedController.getRewardCreditGranted() ? 1 : 0;
            final Map<String, Object> map = new HashMap<String, Object>();
            // All values are strings except loadedAdDetails, which is put as the object itself and
            // left to the JSON serializer.
            map.put("objectHashCode", String.valueOf(m_rewardedAd.hashCode()));
            map.put("surfaceName", formatSurfaceName(rewardedController.getSurfaceName()));
            map.put("impressionId", impressionId);
            map.put("didReceiveCredit", String.valueOf(didReceiveReward));
            map.put("loadedAdDetails", m_rewardedAd.getLoadedAdDetails());

            // Serialization or send failures fall to the catch below and are logged together with
            // the impression id.
            final String jsonString = ZMobileAdUtils.serializeToJson(map);
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnRewardedAdDismissed", jsonString);
        } catch (Throwable thrown) {
            logError("OnRewardedAdDismissed", impressionId, thrown);
        }
    }

    @Override
    public void onDisplayedAd(RewardedController rewardedController) {
        sendJsonMessageInBackground(rewardedController, "OnRewardedAdDisplayed", m_rewardedAd.getLoadedAdDetails());
    }

    @Override
    public void onExpiredAd(RewardedController rewardedController) {
        sendJsonMessageInBackground(rewardedController, "OnRewardedAdExpired", m_rewardedAd.getLoadedAdDetails());
    }

    @Override
    public void onFailedMemoryThreshold(String stage, String adSlotName, String surfaceName) {
        if (m_rewardedAd == null || m_unityObjectName == null) {
            return;
        }
        try {
            // stage travels in the last slot. adSlotName is not sent.
            sendJsonMessageInBackground("OnRewardedAdFailedMemoryThreshold", surfaceName, stage);
        } catch (Throwable thrown) {
            logError("OnRewardedAdFailedMemoryThreshold", null, thrown);
        }
    }

    @Override
    public void onFailedToDisplayAd(RewardedController rewardedController) {
        // Only the ad is checked here; a null Unity object name is handled inside the send helper.
        if (m_rewardedAd == null) {
            return;
        }
        sendJsonMessageInBackground(rewardedController, "OnRewardedAdFailedToDisplay", m_rewardedAd.getLoadedAdDetails());
    }

    @Override
    public void onFailedToLoadAd(String adSlotName) {
        if (m_rewardedAd == null || m_unityObjectName == null) {
            return;
        }

        try {
            // No surface name or stage is known for a failed load, so both are sent empty.
            sendJsonMessageInBackground("OnRewardedAdFailedToLoad", EMPTY_STRING, EMPTY_STRING);
        } catch (Throwable thrown) {
            logError("OnRewardedAdFailedToLoad", null, thrown);
        }
    }

    @Override
    public void onHighValueAdEvaluated(RewardedController controller) {
        // Failures in this path are logged as warnings, not through logError.
        sendHighValueAdJsonMessage(controller);
    }

    @Override
    public void onLoadedAd(RewardedController rewardedController) {
        if (m_rewardedAd == null) {
            return;
        }
        sendJsonMessageInBackground(rewardedController, "OnRewardedAdLoaded", m_rewardedAd.getLoadedAdDetails());

    }

    @Override
    public void onLoadedAdInternal(RewardedController rewardedController) {
        if (m_rewardedAd == null) {
            return;
        }
        // Sends the internal loaded-ad details rather than the public ones, under its own Unity
        // method name.
        sendJsonMessageInBackground(rewardedController, "OnRewardedAdLoadedInternal", m_rewardedAd.getInternalLoadedAdDetails());
    }

    /**
     * Unlike the other messages, this one carries no surface name or loaded-ad details; it reports
     * the controller's high-value state, the global CPM threshold for the controller's ad slot
     * type, the impression id and the high-value flag.
     */
    protected void sendHighValueAdJsonMessage(RewardedController rewardedController) {
        if (m_rewardedAd == null || m_unityObjectName == null) {
            return;
        }
        try {
            final Map<String, Object> map = new HashMap<String, Object>();
            map.put("objectHashCode", String.valueOf(m_rewardedAd.hashCode()));
            map.put("highValueAdState", String.valueOf(rewardedController.getHighValueAdState()));
            // The CPM threshold is sent as a plain decimal string with five decimal places.
            final BigDecimal threshold = MeldelixAdsManager.getHighValueAdConfig().getCpmThreshold(
                    rewardedController.getAdSlotType());
            // For example, a threshold of 2.5 becomes "2.50000" and 1.234567 becomes "1.23457"
            // with half-up rounding; a null threshold becomes "".
            final String formattedThreshold = ZMobileAdUtils.formatDecimalString(threshold, 5);
            map.put("cpmThreshold", formattedThreshold);
            final String impressionId = getImpressionId(rewardedController);
            map.put("impressionId", impressionId);
            // Kept as a Boolean, so the JSON holds true or false rather than a quoted string like
            // the other values.
            map.put("isHighValue", rewardedController.isHighValueAd());

            final String jsonString = ZMobileAdUtils.serializeToJson(map);
            // The debug log carries the full payload being sent.
            Log.d(TAG, "Sending OnHighValueRewardedAdUpdated to Unity: " + jsonString);
            UnityHelper.sendMessageInBackground(m_unityObjectName, "OnHighValueRewardedAdUpdated", jsonString);
        } catch (Throwable thrown) {
            Log.w(TAG, "Failed to send HighValueAd update: " + thrown.getMessage());
        }
    }

}
