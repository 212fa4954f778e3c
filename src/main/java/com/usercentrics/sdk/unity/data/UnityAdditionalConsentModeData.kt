/*
 * The serializable shape of the additional consent mode answer sent to Unity: the AC string and
 * its ad tech providers.
 */
package com.usercentrics.sdk.unity.data

import com.usercentrics.sdk.AdTechProvider
import kotlinx.serialization.Serializable

@Serializable
internal data class UnityAdditionalConsentModeData(
    val acString: String,
    val adTechProviders: List<AdTechProvider>,
)
