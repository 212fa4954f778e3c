/*
 * Serializable record of a stored card's id, brand and number.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class SavedCard(
    val id: String,
    val brand: String,
    val cardNumber: String
)
