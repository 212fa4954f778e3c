/*
 * Wraps the consent list so that Unity receives a JSON object rather than a bare array.
 */
package com.usercentrics.sdk.unity.data

import kotlinx.serialization.Serializable

@Serializable
internal data class UnityConsents(val consents: List<UnityServiceConsent>)
