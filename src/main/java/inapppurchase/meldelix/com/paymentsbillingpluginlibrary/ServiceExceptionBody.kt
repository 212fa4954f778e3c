/*
 * Serializable service error body; when decoding, absent fields fall back to code -1 and an empty
 * message.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class ServiceExceptionBody(val errorCode:Int = -1, val errorMessage:String = "")
