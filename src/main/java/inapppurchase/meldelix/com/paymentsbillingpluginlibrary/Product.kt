/*
 * Serializable product record; imageUrl is the only optional field and defaults to null when not
 * given.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class Product(
        val name: String,
        val id: String,
        val description: String,
        val imageUrl: String? = null
)
