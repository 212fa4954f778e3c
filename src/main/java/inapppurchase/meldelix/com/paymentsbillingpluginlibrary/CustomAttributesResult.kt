package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

/**
 *
 * Contains:
 * success: the result is success or fail,
 * error: error message
 *
 */
@Serializable
data class CustomAttributesResult(var success: Boolean, var error: String) {
}
