/*
 * Carries a success flag and error text for an availability check.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class AvailabilityResult(var success: Boolean,
                              var error: String)
