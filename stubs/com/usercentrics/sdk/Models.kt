// Stand-in for the consent SDK's public models (com.usercentrics.sdk), which no registry here
// serves: options, decisions, consents, CMP data and settings, TCF/CCPA/GPP/Additional Consent Mode
// data and the event payloads. Only what the Unity bridge reads; the values come from the settings
// file and the decisions made (see UsercentricsSDK).
package com.usercentrics.sdk

import com.usercentrics.sdk.models.common.UsercentricsVariant
import com.usercentrics.sdk.models.settings.UsercentricsConsentType
import com.usercentrics.sdk.v2.settings.data.ConsentOrPaySettings
import kotlinx.serialization.Serializable

/** Init options from the game. settingsId names the settings file: res/raw/usercentrics_<settingsId>.json. */
@Serializable
data class UsercentricsOptions(
    val settingsId: String = "",
    val defaultLanguage: String = "",
    val consentMediation: Boolean = false,
)

@Serializable
data class UserDecision(val serviceId: String, val consent: Boolean)

@Serializable
data class UserDecisionWrapper(val decisions: List<UserDecision>)

@Serializable
data class UsercentricsConsentHistoryEntry(
    val status: Boolean,
    val type: UsercentricsConsentType,
    val timestampInMillis: Long,
)

@Serializable
data class UsercentricsServiceConsent(
    val templateId: String,
    val status: Boolean,
    val history: List<UsercentricsConsentHistoryEntry>,
    val type: UsercentricsConsentType?,
    val dataProcessor: String,
    val version: String,
    val isEssential: Boolean,
)

@Serializable
data class UsercentricsServiceConsentWrapper(val consents: List<UsercentricsServiceConsent>)

@Serializable
data class UsercentricsReadyStatus(
    val shouldCollectConsent: Boolean,
    val consents: List<UsercentricsServiceConsent>,
    val controllerId: String,
)

class UsercentricsError(val message: String, val cause: Throwable? = null)

enum class UsercentricsAnalyticsEventType {
    CMP_SHOWN,
    ACCEPT_ALL_FIRST_LAYER,
    DENY_ALL_FIRST_LAYER,
    SAVE_FIRST_LAYER,
    ACCEPT_ALL_SECOND_LAYER,
    DENY_ALL_SECOND_LAYER,
    SAVE_SECOND_LAYER,
    MORE_INFORMATION_LINK,
    PRIVACY_POLICY_LINK,
}

@Serializable
data class UsercentricsService(
    val templateId: String,
    val name: String,
    val version: String,
    val categorySlug: String,
    val isEssential: Boolean = false,
    val defaultConsentStatus: Boolean = false,
    val metadata: String? = null,
    val tcfVendorId: Int? = null,
    /** The third-party SDK that consent mediation hands this service's consent to, if any. */
    val mediationSdk: String? = null,
)

@Serializable
data class UsercentricsCategory(
    val categorySlug: String,
    val label: String,
    val description: String = "",
    val isEssential: Boolean = false,
)

@Serializable
data class PublishedApp(val bundleId: String, val platform: String)

@Serializable
data class UsercentricsLocation(val countryCode: String, val regionCode: String = "")

data class LegalBasisLocalization(val data: Map<String, String>?)

/** The TCF settings in the current language. */
class TCF2Settings internal constructor(
    val firstLayerTitle: String,
    val firstLayerDescription: String,
    val firstLayerAdditionalInfo: String?,
    val firstLayerNoteResurface: String,
    val linksVendorListLinkLabel: String,
    val linksManageSettingsLabel: String,
    val labelsPurposes: String,
    val labelsFeatures: String,
    val buttonsAcceptAllLabel: String,
    val buttonsDenyAllLabel: String,
    val buttonsSaveLabel: String,
    internal val consentOrPay: ConsentOrPaySettings?,
)

/**
 * The real settings also carry the labels, UI texts and many more options. Here only the version,
 * language, languages, published apps and TCF texts are kept.
 */
class UsercentricsSettings(
    val version: String,
    val language: String,
    val languagesAvailable: List<String>,
    val publishedApps: List<PublishedApp>?,
    val tcf2: TCF2Settings?,
)

class UsercentricsCMPData(
    val settings: UsercentricsSettings,
    val services: List<UsercentricsService>,
    val categories: List<UsercentricsCategory>,
    val activeVariant: UsercentricsVariant,
    val userLocation: UsercentricsLocation,
    val legalBasis: LegalBasisLocalization,
)

@Serializable
data class TCFPurpose(val id: Int, val name: String, val consent: Boolean?, val legitimateInterestConsent: Boolean?)

@Serializable
data class TCFVendor(val id: Int, val name: String, val consent: Boolean?, val legitimateInterestConsent: Boolean?)

/**
 * The real TCFData also lists features, special purposes, special features and stacks. Here
 * special features appear only as the ids opted into.
 */
@Serializable
data class TCFData(
    val tcString: String,
    val purposes: List<TCFPurpose>,
    val vendors: List<TCFVendor>,
    val specialFeatureOptIns: List<Int>,
)

data class CCPAData(
    val version: Int,
    val noticeGiven: Boolean?,
    val optedOut: Boolean?,
    val lspact: Boolean?,
    val uspString: String,
)

@Serializable
data class AdTechProvider(val id: Int, val name: String, val privacyPolicyUrl: String = "", val consent: Boolean = false)

data class AdditionalConsentModeData(val acString: String, val adTechProviders: List<AdTechProvider>)

class GppData(
    val gppString: String,
    val applicableSections: List<Int>,
    val sections: Map<String, Map<String, Any>>,
)

@Serializable
data class UpdatedConsentEvent(
    val consents: List<UsercentricsServiceConsent>,
    val controllerId: String,
    val tcString: String,
    val acString: String,
    val uspString: String,
)

@Serializable
data class MediatedConsent(val templateId: String, val sdk: String, val consent: Boolean)

@Serializable
data class MediationResultPayload(val applied: List<MediatedConsent>)

@Serializable
data class GppSectionChangePayload(val data: String)
