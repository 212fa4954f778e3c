/*
 * An exception that carries only a message and is visible only within this module.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

internal class IapServiceException(message: String) : Exception(message)
