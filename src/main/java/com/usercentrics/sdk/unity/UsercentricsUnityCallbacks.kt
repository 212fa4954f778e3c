/*
 * Builds the callbacks handed to the consent SDK. Each one encodes the SDK's answer with the
 * bridge's Json and passes the string to the matching UsercentricsUnity send method. The error
 * callbacks pass on only the error's message. The json getter reads UsercentricsUnity.jsonParser
 * on each use, so every callback encodes with the same settings. tcfDataCallback captures the
 * consent-or-pay settings, and each TCF answer carries them under an extra key.
 */
package com.usercentrics.sdk.unity

import com.usercentrics.sdk.GppSectionChangePayload
import com.usercentrics.sdk.MediationResultPayload
import com.usercentrics.sdk.TCF2Settings
import com.usercentrics.sdk.TCFData
import com.usercentrics.sdk.UpdatedConsentEvent
import com.usercentrics.sdk.UsercentricsError
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsReadyStatus
import com.usercentrics.sdk.v2.settings.data.ConsentOrPaySettings
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

// The SDK's answers, as the bridge hands them on to the Unity game object (UsercentricsUnity.send*).

private val json get() = UsercentricsUnity.jsonParser.json

/**
 * This is a factory, not a value. The callback it returns encodes the ready status and sends it as
 * the init success message each time the SDK reports ready.
 */
internal fun initReadyCallback(options: UsercentricsOptions): (UsercentricsReadyStatus) -> Unit = { status ->
    UsercentricsUnity.sendInitSuccessMessage(json.encodeToString(status))
}

/**
 * On failure the game gets only the error's message text, not an encoded error object.
 */
internal val initErrorCallback: (UsercentricsError) -> Unit = { UsercentricsUnity.sendInitErrorMessage(it.message) }

/**
 * Restore and clear report the same ready-status shape as initialization, encoded the same way.
 */
internal val restoreSuccessCallback: (UsercentricsReadyStatus) -> Unit = {
    UsercentricsUnity.sendRestoreSuccessMessage(json.encodeToString(it))
}

internal val restoreErrorCallback: (UsercentricsError) -> Unit = { UsercentricsUnity.sendRestoreErrorMessage(it.message) }

internal val clearSuccessCallback: (UsercentricsReadyStatus) -> Unit = {
    UsercentricsUnity.sendClearSuccessMessage(json.encodeToString(it))
}

internal val clearErrorCallback: (UsercentricsError) -> Unit = { UsercentricsUnity.sendClearErrorMessage(it.message) }

/**
 * A language change has no result to pass on, so its success message carries nothing.
 */
internal val changeLanguageSuccessCallback: () -> Unit = { UsercentricsUnity.sendChangeLanguageSuccessMessage() }

internal val changeLanguageErrorCallback: (UsercentricsError) -> Unit = {
    UsercentricsUnity.sendChangeLanguageErrorMessage(it.message)
}

/** The TCF data with the consent-or-pay settings of the TCF settings it was asked under. */
internal fun tcfDataCallback(
    consentOrPaySettings: ConsentOrPaySettings?,
    tcf2Settings: TCF2Settings?,
): (TCFData) -> Unit = { tcfData ->
    val data = json.encodeToJsonElement(tcfData).jsonObject + ("consentOrPay" to json.encodeToJsonElement(consentOrPaySettings))
    UsercentricsUnity.sendTCFDataMessage(json.encodeToString(JsonObject(data)))
}

/**
 * Consent updates, mediation results and GPP section changes are each encoded whole, and the game
 * parses the JSON.
 */
internal val consentUpdatedCallback: (UpdatedConsentEvent) -> Unit = {
    UsercentricsUnity.sendOnConsentUpdatedMessage(json.encodeToString(it))
}

internal val consentMediationCallback: (MediationResultPayload) -> Unit = {
    UsercentricsUnity.sendOnConsentMediationMessage(json.encodeToString(it))
}

internal val gppSectionChangeCallback: (GppSectionChangePayload) -> Unit = {
    UsercentricsUnity.sendOnGppSectionChangeMessage(json.encodeToString(it))
}
