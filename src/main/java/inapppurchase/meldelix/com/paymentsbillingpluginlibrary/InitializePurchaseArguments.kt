/*
 * Holds the arguments for starting a purchase as a serializable record, with the snake_case
 * property names used directly as JSON keys.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding fails if any field without a default is missing; the nullable fields may be left out,
 * and custom_attributes holds arbitrary JSON.
 */
@Serializable
data class InitializePurchaseArguments(
    var store: String,
    var product_id: String,
    var request_id: String,
    var request_date: String,
    var email: String? = null,
    var custom_attributes: JsonObject? = null,
    var client_id: Int,
    var vendors: Set<String>,
    var language: String? = null,
    var token: String? = null,
    var locale: String? = null,
    var localized_currency: String? = null,
    var country_of_purchase: String? = null
)
