/*
 * Models a JSON result carrying error codes, an index, validation failures and an event string,
 * and supplies a Fuel deserializer that builds it from a response body.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import com.github.kittinunf.fuel.core.ResponseDeserializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

@Serializable
data class TrackRecordResult(
    val errorCode: Int,
    val errorMsg: String,
    val httpCode: Int,
    val index: Int,
    val validation_failures: List<JsonObject>,
    val ztrackEvent: String,
) {
    class Deserializer : ResponseDeserializable<TrackRecordResult> {
        /**
         * Decoding to a nullable type lets a JSON null body yield null instead of throwing.
         */
        override fun deserialize(content: String): TrackRecordResult? = jsonIgnoreUnknown.decodeFromString<TrackRecordResult?>(content)
    }
}
