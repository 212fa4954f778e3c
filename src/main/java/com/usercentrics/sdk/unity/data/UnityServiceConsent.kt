/*
 * The serializable copy of one service consent for Unity, with its consent history.
 */
package com.usercentrics.sdk.unity.data

import com.usercentrics.sdk.UsercentricsConsentHistoryEntry
import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.models.settings.UsercentricsConsentType
import kotlinx.serialization.Serializable

@Serializable
internal data class UnityServiceConsent(
    val templateId: String,
    val status: Boolean,
    val dataProcessor: String,
    val version: String,
    val type: UsercentricsConsentType?,
    val isEssential: Boolean,
    val history: List<UsercentricsConsentHistoryEntry>,
) {
    constructor(consent: UsercentricsServiceConsent) : this(
        templateId = consent.templateId,
        status = consent.status,
        dataProcessor = consent.dataProcessor,
        version = consent.version,
        type = consent.type,
        isEssential = consent.isEssential,
        history = consent.history,
    )
}
