// Part of the stand-in for the consent SDK's core (which no registry here serves): the form of the
// settings file it is given (res/raw/usercentrics_<settingsId>.json), in place of the settings the
// real SDK downloads: services, categories, languages, TCF purposes/vendors and texts, CCPA, GPP
// sections and Google Additional Consent Mode providers.
package com.usercentrics.sdk

import com.usercentrics.sdk.models.common.UsercentricsVariant
import com.usercentrics.sdk.v2.settings.data.ConsentOrPaySettings
import kotlinx.serialization.Serializable

@Serializable
internal class SettingsFile(
    val version: String,
    val variant: UsercentricsVariant = UsercentricsVariant.GDPR,
    val defaultLanguage: String = "en",
    val languagesAvailable: List<String> = emptyList(),
    val location: UsercentricsLocation,
    val publishedApps: List<PublishedApp>? = null,
    val categories: List<UsercentricsCategory> = emptyList(),
    val services: List<UsercentricsService>,
    val legalBasis: Map<String, String>? = null,
    val tcf2: Tcf2File? = null,
    val ccpa: CcpaFile? = null,
    val gpp: List<GppSectionFile> = emptyList(),
    val adTechProviders: List<AdTechProvider> = emptyList(),
) {
    val languages get() = languagesAvailable.ifEmpty { listOf(defaultLanguage) }
}

@Serializable
internal class Tcf2File(
    val cmpId: Int = 0,
    val cmpVersion: Int = 1,
    val vendorListVersion: Int,
    val publisherCountryCode: String = "AA",
    val purposes: List<IdName>,
    val specialFeatures: List<IdName> = emptyList(),
    val vendors: List<Tcf2VendorFile>,
    val consentOrPay: ConsentOrPaySettings? = null,
    /** First-layer texts by language. */
    val labels: Map<String, Tcf2Labels>,
)

@Serializable
internal class IdName(val id: Int, val name: String)

@Serializable
internal class Tcf2VendorFile(
    val id: Int,
    val name: String,
    val purposes: List<Int> = emptyList(),
    val legIntPurposes: List<Int> = emptyList(),
)

@Serializable
internal class Tcf2Labels(
    val firstLayerTitle: String,
    val firstLayerDescription: String,
    val firstLayerAdditionalInfo: String? = null,
    val firstLayerNoteResurface: String,
    val linksVendorListLinkLabel: String,
    val linksManageSettingsLabel: String,
    val labelsPurposes: String,
    val labelsFeatures: String,
    val buttonsAcceptAllLabel: String,
    val buttonsDenyAllLabel: String,
    val buttonsSaveLabel: String,
)

@Serializable
internal class CcpaFile(val version: Int = 1, val noticeGiven: Boolean, val lspact: Boolean)

/** A GPP section: its id and its fields, in encoding order, each with its width in bits. */
@Serializable
internal class GppSectionFile(val name: String, val id: Int, val fields: List<GppFieldFile>)

@Serializable
internal class GppFieldFile(val name: String, val bits: Int, val value: Long)
