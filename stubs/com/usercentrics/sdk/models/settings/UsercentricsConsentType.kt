// Stand-in for the consent SDK's consent type (which no registry here serves): how a decision was
// given, kept in each consent's history.
package com.usercentrics.sdk.models.settings

import kotlinx.serialization.Serializable

@Serializable
enum class UsercentricsConsentType { EXPLICIT, IMPLICIT }
