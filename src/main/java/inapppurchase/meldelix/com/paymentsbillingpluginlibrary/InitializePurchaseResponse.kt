/*
 * Models the server reply to a purchase initialization, decoded from a JSON response body.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import com.github.kittinunf.fuel.core.ResponseDeserializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable

/**
 * Fields without defaults must appear in the JSON, while missing vendors become an empty list and
 * missing product_url or microsoft become null.
 */
@Serializable
data class InitializePurchaseResponse(
    var screen_result: ScreenResult,
    var availability_result: AvailabilityResult,
    var location_result: LocationResult,
    var custom_attributes_result: CustomAttributesResult,
    var auth_result: AuthResult,
    var product_url: String?=null,
    var player_data: PlayerData,
    var product_pricing: ProductPricing,
    var vendors: List<Vendor> = ArrayList(),
    var microsoft: MicrosoftTokenResponse? = null
) {
    class Deserializer : ResponseDeserializable<InitializePurchaseResponse> {
        /**
         * The nullable serializer lets a JSON null body decode to null instead of failing.
         */
        override fun deserialize(content: String) = jsonIgnoreUnknown.decodeFromString(serializer().nullable, content)
    }
}
