/*
 * Holds a tracking reply's per-batch results and batch count, and lets Fuel turn the response text
 * into one.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import com.github.kittinunf.fuel.core.ResponseDeserializable
import kotlinx.serialization.Serializable

@Serializable
internal data class TrackResponse(
    val batchResults: List<TrackBatchResult>,
    val batches: Int
) {
    class Deserializer : ResponseDeserializable<TrackResponse> {
        /**
         * Parses the whole body text using the jsonIgnoreUnknown configuration.
         */
        override fun deserialize(content: String): TrackResponse? = jsonIgnoreUnknown.decodeFromString<TrackResponse?>(content)
    }
}
