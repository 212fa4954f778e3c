/*
 * Carries one product's pricing as display strings and optional numeric amounts, for
 * kotlinx.serialization encoding and decoding.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

/**
 * Decoding requires every field without a default, including stripe_amount; the nullable amounts
 * may be missing.
 */
@Serializable
data class ProductPricing(

    val product_id: String,

    val currency: String,

    val price: String,

    val tax: String,

    val total: String,

    val price_amount: Double? = null,

    val tax_amount: Double? = null,

    val total_amount: Double? = null,

    val description: String,

    val charge_amount: Double? = null,

    val stripe_amount: Long
)
