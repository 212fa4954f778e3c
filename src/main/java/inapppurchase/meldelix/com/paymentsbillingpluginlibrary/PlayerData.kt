/*
 * Serializable player record; saved_cards defaults to an empty mutable list, but receipt_email has
 * no default and must be supplied.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class PlayerData(var saved_cards: MutableList<SavedCard> = mutableListOf(),
                      var receipt_email: String)
