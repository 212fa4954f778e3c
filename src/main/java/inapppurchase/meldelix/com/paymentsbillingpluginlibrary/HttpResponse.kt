/*
 * Models a JSON HTTP reply and lets Fuel decode a response body into it with
 * kotlinx.serialization; only status is required, and every other field falls back to null when
 * the JSON omits it.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import com.github.kittinunf.fuel.core.ResponseDeserializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

@Serializable
data class HttpResponse(
    val status: Boolean,
    val product: JsonObject? = null,
    val transaction: Transaction? = null,
    val transaction_signature: String? = null,
    val request_id: String? = null,
    val payment_intent_client_secret: String? = null,
    val payment_intent_id: String? = null
) {

    class Deserializer : ResponseDeserializable<HttpResponse> {
        override fun deserialize(content: String): HttpResponse? {
            // Decodes through the shared jsonIgnoreUnknown configuration; malformed JSON or a
            // missing status throws instead of yielding null.
            return jsonIgnoreUnknown.decodeFromString(content)
        }
    }
}
