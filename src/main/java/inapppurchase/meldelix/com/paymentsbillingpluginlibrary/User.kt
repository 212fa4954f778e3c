/*
 * Serializable user record: decoding requires localeCode and country, while savedCards and email
 * fall back to their defaults when absent.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class User(
        val savedCards: List<SavedCard> = mutableListOf(),
        val email: String? = null,
        val localeCode: String,
        val country: String
)
