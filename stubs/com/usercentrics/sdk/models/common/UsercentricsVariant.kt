// Stand-in for the consent SDK's legal framework variant (which no registry here serves): the
// "variant" of a settings file.
package com.usercentrics.sdk.models.common

import kotlinx.serialization.Serializable

@Serializable
enum class UsercentricsVariant { GDPR, CCPA, TCF }
