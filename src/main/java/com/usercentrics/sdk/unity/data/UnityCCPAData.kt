/*
 * The serializable CCPA answer for Unity: version, US privacy string, and three flags that may be
 * null.
 */
package com.usercentrics.sdk.unity.data

import kotlinx.serialization.Serializable

@Serializable
internal data class UnityCCPAData(
    val version: Int,
    val optedOut: Boolean?,
    val lspact: Boolean?,
    val noticeGiven: Boolean?,
    val uspString: String,
)
