package com.usercentrics.sdk.unity.data

import kotlinx.serialization.Serializable

/** What the user did on the consent banner, with the consents that followed. */
@Serializable
internal data class UnityPredefinedUIResponse(
    val userInteraction: String,
    val consents: List<UnityServiceConsent>,
    val controllerId: String,
)
