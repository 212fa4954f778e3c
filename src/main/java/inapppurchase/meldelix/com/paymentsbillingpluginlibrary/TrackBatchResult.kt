/*
 * Holds a batch's HTTP code and per-record results, decoded from a response body by the nested
 * Fuel deserializer.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import com.github.kittinunf.fuel.core.ResponseDeserializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

@Serializable
data class TrackBatchResult(
    val batchUuid: String,
    val httpCode: Int,
    val records: List<TrackRecordResult>
) {
    class Deserializer : ResponseDeserializable<TrackBatchResult> {
        override fun deserialize(content: String): TrackBatchResult? {
            // Malformed or mismatched JSON makes decodeFromString throw rather than return null.
            return jsonIgnoreUnknown.decodeFromString(content)
        }
    }
}
