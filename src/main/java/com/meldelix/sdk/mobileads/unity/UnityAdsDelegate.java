/*
 * Forwards ad SDK callbacks to a named Unity object as string messages through
 * UnityHelper.sendMessageInBackground. The callbacks cover credits, session start, mediator SDK
 * initialization, auth session changes and impression tracking. The only state is the Unity object
 * name, set once at construction. When it is null, each callback is dropped, except that mediator
 * initialization still flushes pending report events. Credits and initialization notices travel as
 * JSON, while auth and impression callbacks send plain strings.
 */
package com.meldelix.sdk.mobileads.unity;

import android.util.Log;

import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.MeldelixImpressionData;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class UnityAdsDelegate implements AdsDelegate, UnityNativeInterface {

	//------------------------------------------------------------------------------------------------------------------
	// CONSTANTS
	//------------------------------------------------------------------------------------------------------------------
	private static String LOG_TAG = "UnityAdsDelegate";

	/**
	 * Sent when impression data is null, matching the "source:data" shape with both parts empty.
	 */
	private final String	UNITY_DEFAULT_MESSAGE			= ":";
	private final String	UNITY_SDK						= "sdk";
	private final String	UNITY_MESSAGE					= "message";
	private final String	UNITY_IS_INIT_SUCCESSFUL		= "isInitSuccessful";
	/**
	 * Payload sent when the initialization parameters cannot be serialized, so Unity still
	 * receives a valid empty object.
	 */
	private final String	UNITY_EMPTY_JSON_STRING			= "{}";

	//------------------------------------------------------------------------------------------------------------------
	// MEMBER
	//------------------------------------------------------------------------------------------------------------------
	private String m_unityObjectName = null;

	//------------------------------------------------------------------------------------------------------------------
	// CONSTRUCTORS
	//------------------------------------------------------------------------------------------------------------------
	public UnityAdsDelegate (String unityObjectName) {

		// initialize reference to unity object
		m_unityObjectName = unityObjectName;
	}

	//------------------------------------------------------------------------------------------------------------------
	// AdsDelegate
	//------------------------------------------------------------------------------------------------------------------
	public void processCredit(IncentivizedCredit credit)
	{
		// send back the credit to registered unity listener if available and the credit has an impression id
		if ((m_unityObjectName != null) && (credit.getImpressionId() != null)) {

			// Serialization runs first, so if it throws, the credit is neither saved nor sent and
			// only an error is logged.
			try {
				String jsonCredit = UnityHelper.serializeUnityCredit(credit);

				// save the credit associated with the unique identifier provided
				UnityHelper.saveCredit(credit.getImpressionId(), credit);

				UnityHelper.sendMessageInBackground(m_unityObjectName, "OnCreditAvailable", jsonCredit);
			}
			catch(JSONException e) {
				AdLog.e(LOG_TAG, String.format("processCredit(): failed to send credit to Unity, impressionId=%s",
						credit.getImpressionId()));
			}
		}
	}

	/**
	 * The outcome is carried by the event name, so isInitSuccessful is always false for session
	 * start messages.
	 */
	public void sessionStartSuccessful(String sdk, String message) {
		if (m_unityObjectName != null)
		{
			sendSdkOrSessionInitializationMessageInBackground("OnSessionStartSuccess", sdk, message, false);
		}
	}

	public void sessionStartFailure(String sdk, String message) {
		if (m_unityObjectName != null)
		{
			sendSdkOrSessionInitializationMessageInBackground("OnSessionStartFailure", sdk, message, false);
		}
	}

	/**
	 * Here isInitSuccessful carries the actual outcome, because success and failure share one
	 * event name.
	 */
	public void mediatorSdkInitializationFinished(String sdk, String message, boolean isSuccessful) {
		if (m_unityObjectName != null)
		{
			sendSdkOrSessionInitializationMessageInBackground("OnMediatorSdkInitializationFinished", sdk, message, isSuccessful);
		}
		// Runs whether or not a Unity object is registered, and after the init message has been
		// queued.
		UnityHelper.SendPendingReportEvents();
	}

	/**
	 * Builds a JSON object with keys sdk, message and isInitSuccessful, for example sdk "A",
	 * message "ok" and true. Callers must check that the object name is non-null first, because
	 * this method does not check it.
	 */
	private void sendSdkOrSessionInitializationMessageInBackground(String eventName, String sdk, String message, boolean isSuccessful)
	{
		String jsonParam = UNITY_EMPTY_JSON_STRING;
		Map<String, Object > params = new HashMap<>();
		params.put(UNITY_SDK, sdk);
		params.put(UNITY_MESSAGE, message);
		params.put(UNITY_IS_INIT_SUCCESSFUL, isSuccessful);
		try {
			jsonParam = ZMobileAdUtils.serializeToJson(params);
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Error in parsing parameters in sendSdkOrSessionInitializationMessageInBackground", t);
		}

		UnityHelper.sendMessageInBackground(m_unityObjectName, eventName, jsonParam);
	}

	/**
	 * The environment string is passed to Unity unchanged, with no JSON wrapping.
	 */
	public void authSessionFetchSuccessful(String env) {
		if (m_unityObjectName != null)
		{
			UnityHelper.sendMessageInBackground(m_unityObjectName, "OnAuthSessionFetchSuccess", env);
		}
	}

	public void authSessionFetchFailure(String message) {
		if (m_unityObjectName != null)
		{
			UnityHelper.sendMessageInBackground(m_unityObjectName, "OnAuthSessionFetchFailure", message);
		}
	}

	public void authSessionRefreshed(String sessionId) {
		if (m_unityObjectName != null)
		{
			UnityHelper.sendMessageInBackground(m_unityObjectName, "OnAuthSessionRefreshed", sessionId);
		}
	}

	/**
	 * With source "A" and impression data "B", Unity receives "A:B".
	 */
	public void didTrackImpression(MeldelixImpressionData impressionData) {
		if (m_unityObjectName != null)
		{
			// without impression data a placeholder string is sent instead of null
			String message = impressionData != null ?
				impressionData.getSource() + ":" + impressionData.getImpressionData() :
				UNITY_DEFAULT_MESSAGE;

			UnityHelper.sendMessageInBackground(m_unityObjectName, "OnDidTrackImpression", message);
		}
	}

	/**
	 * Unlike didTrackImpression, this sends the whole object's string form rather than
	 * "source:data".
	 */
	public void didTrackImpressionData(MeldelixImpressionData impressionData) {
		if (m_unityObjectName != null)
		{
			// without impression data a placeholder string is sent instead of null
			String message =  impressionData == null ?
				UNITY_DEFAULT_MESSAGE :
				impressionData.toString();

			UnityHelper.sendMessageInBackground(m_unityObjectName, "OnDidTrackImpressionData", message);
		}
	}
}
