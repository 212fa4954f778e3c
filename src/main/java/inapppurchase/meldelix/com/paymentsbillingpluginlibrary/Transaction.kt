/*
 * Holds one purchase transaction as a JSON-serializable record in which only
 * transaction_identifier is required.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every other field defaults to null, so decoding accepts JSON that omits them; JSON keys match
 * these property names exactly.
 */
@Serializable
data class Transaction(
    val transaction_identifier: String, val app_id: Int? = null, val store: String? = null,
    val product_id: String? = null, val customAttributes: JsonObject? = null,
    val transaction_date: String? = null, val subscription: JsonObject? = null
)
