/*
 * Carries an identifier, a result code, data and an optional map turned into a JSON object, and
 * serializes them as a JSON string.
 */
package com.dralanix.uniwebview.internal.obfuscated

import org.json.JSONObject

class WebViewResultPayload(val identifier: String, val resultCode: String, val data: String, extraMap: HashMap<*, *>?) {

    var extra: JSONObject? = null

    init {
        if (extraMap != null) {
            extra = JSONObject(extraMap)
        }
    }

    fun toJson(): String {
        val jsonMap: HashMap<String, Any?> = hashMapOf(
            "identifier" to identifier,
            "resultCode" to resultCode,
            "data" to data,
        )
        // The extra object is embedded as a JSON string, not a nested object, and the key is left
        // out when there was no map.
        extra?.let { jsonMap["extra"] = it.toString() }
        val jsonObject = JSONObject(jsonMap)
        return jsonObject.toString()
    }

    override fun toString(): String = toJson()
}
