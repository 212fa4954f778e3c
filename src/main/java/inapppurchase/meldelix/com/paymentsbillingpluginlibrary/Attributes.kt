/*
 * Holds five optional string values for a payment flow, each null unless given, in a serializable
 * class.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

/**
 * Serialized keys are the property names as written, so renaming a property changes the expected
 * field name.
 */
@Serializable
data class Attributes (
        val stripe_ephemeral_key: String? = null,
        val stripe_customer_id: String? = null,
        val payment_intent_client_secret: String? = null,
        val tax_country: String? = null,
        val token: String? = null
)
