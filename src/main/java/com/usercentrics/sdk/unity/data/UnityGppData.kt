/*
 * Turns the SDK's GppData into a serializable form for Unity. The section fields hold untyped
 * values, so toJson maps each one to a JsonElement before encoding.
 */
package com.usercentrics.sdk.unity.data

import com.usercentrics.sdk.GppData
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

@Serializable
internal data class UnityGppData(
    val gppString: String,
    val applicableSections: List<Int>,
    val sections: Map<String, Map<String, JsonElement>>,
) {
    constructor(gppData: GppData) : this(
        gppString = gppData.gppString,
        applicableSections = gppData.applicableSections,
        sections = gppData.sections.mapValues { (_, fields) -> fields.mapValues { toJson(it.value) } },
    )
}

/**
 * Booleans and numbers stay JSON primitives, and lists recurse element by element. Null becomes
 * JsonNull, and anything else becomes its toString as a JSON string. For example, listOf(1, null,
 * "x") yields [1,null,"x"].
 */
private fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is List<*> -> JsonArray(value.map { toJson(it) })
    else -> JsonPrimitive(value.toString())
}
