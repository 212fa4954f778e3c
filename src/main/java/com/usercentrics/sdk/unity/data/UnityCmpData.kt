/*
 * The serializable CMP data in the shape the Unity side reads. Variant, location and services are
 * always present, while published apps, legal basis entries and categories may be null. The legal
 * basis arrives as a list of key-value entries, not as a map.
 */
package com.usercentrics.sdk.unity.data

import com.usercentrics.sdk.PublishedApp
import com.usercentrics.sdk.UsercentricsCategory
import com.usercentrics.sdk.UsercentricsLocation
import com.usercentrics.sdk.UsercentricsService
import com.usercentrics.sdk.models.common.UsercentricsVariant
import kotlinx.serialization.Serializable

@Serializable
internal data class UnityCmpData(
    val activeVariant: UsercentricsVariant,
    val publishedApps: List<PublishedApp>?,
    val userLocation: UsercentricsLocation,
    val services: List<UsercentricsService>,
    val legalBasisList: List<UnityLegalBasisEntry>?,
    val categories: List<UsercentricsCategory>?,
)
