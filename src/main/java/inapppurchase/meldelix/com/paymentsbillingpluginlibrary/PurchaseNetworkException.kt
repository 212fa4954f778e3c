/*
 * Exception type whose only content is the message passed to its constructor.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

class PurchaseNetworkException(message : String) : Exception(message)
