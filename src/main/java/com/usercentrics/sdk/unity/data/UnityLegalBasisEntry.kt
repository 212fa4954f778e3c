/*
 * One key-value pair of the legal basis list sent to Unity.
 */
package com.usercentrics.sdk.unity.data

import kotlinx.serialization.Serializable

@Serializable
internal data class UnityLegalBasisEntry(val key: String, val value: String)
