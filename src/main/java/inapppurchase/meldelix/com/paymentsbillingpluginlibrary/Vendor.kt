/*
 * Serializable vendor record; decoding requires every field except preferred, which defaults to
 * false when absent.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class Vendor(
        val name: String,
        val preferred: Boolean = false,
        val metadata: Metadata,
        val attributes: Attributes,
        val product_pricing: ProductPricing
)
