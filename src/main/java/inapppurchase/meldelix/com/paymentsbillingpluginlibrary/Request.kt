/*
 * Carries a single id and is serializable with kotlinx.serialization.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class Request (val id: String)
