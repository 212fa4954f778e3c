/*
 * Serializable record pairing a country string with a list of type strings.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class BlockedMethod(val country: String, val type: List<String>) {
}
