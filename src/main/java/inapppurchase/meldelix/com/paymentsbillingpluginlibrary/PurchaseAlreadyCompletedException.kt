/*
 * Exception type holding no message, cause or other state of its own.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

class PurchaseAlreadyCompletedException : Exception()
