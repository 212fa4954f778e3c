/*
 * The serializable texts of the consent banner's first layer for Unity: title, description, links,
 * labels and button captions. Only the additional info may be null.
 */
package com.usercentrics.sdk.unity.data

import kotlinx.serialization.Serializable

@Serializable
internal data class UnityFirstLayerSettings(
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
)
