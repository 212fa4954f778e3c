/*
 * Serializable holder for an outcome: a success flag plus an error text.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class LocationResult(var success: Boolean,
                          var error: String)
