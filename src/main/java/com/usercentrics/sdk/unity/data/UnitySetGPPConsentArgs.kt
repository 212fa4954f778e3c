/*
 * Decodes setGPPConsent's arguments from Unity. It turns the free-form JSON value into the plain
 * Kotlin type that resolveValue hands on.
 */
package com.usercentrics.sdk.unity.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** setGPPConsent's arguments from Unity: {"sectionName":..,"fieldName":..,"value":..}. */
@Serializable
internal data class UnitySetGPPConsentArgs(
    val sectionName: String,
    val fieldName: String,
    val value: JsonElement,
) {
    /** The value as the SDK takes it: Boolean, Int, Long, Double, String or a List of these. */
    fun resolveValue(): Any = resolve(value)

    /**
     * Arrays are resolved element by element. A JSON object or null anywhere, even inside an
     * array, throws IllegalArgumentException naming the section and field.
     */
    private fun resolve(element: JsonElement): Any = when (element) {
        is JsonArray -> element.map { resolve(it) }
        is JsonObject, JsonNull -> throw IllegalArgumentException("Unsupported GPP value for $sectionName.$fieldName: $element")
        is JsonPrimitive -> when {
            element.isString -> element.content
            else -> element.booleanOrNull ?: element.intOrNull ?: element.longOrNull ?: element.content.toDouble()
        }
    }
}
