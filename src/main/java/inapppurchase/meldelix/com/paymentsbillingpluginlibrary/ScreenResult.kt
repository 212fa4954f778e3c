/*
 * Serializable outcome of the billing screen: a success flag and an error message.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class ScreenResult(var success:Boolean, var error:String)
