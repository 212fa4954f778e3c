/*
 * Holds consent-or-pay settings that are decoded through kotlinx.serialization.
 */
package com.usercentrics.sdk.v2.settings.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input take these values.
 */
@Serializable
internal data class ConsentOrPaySettings(
    val enableConsentOrPay: Boolean = false,
    val showTogglesForVendors: Boolean = true,
    val publisherRestrictions: Map<String, String> = mapOf(),
    val specialFeatures: Map<String, String> = mapOf()
)
