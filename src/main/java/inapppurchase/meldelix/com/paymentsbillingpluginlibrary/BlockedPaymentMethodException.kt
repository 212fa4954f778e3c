package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

/**
 * Describes that a payment option is blocked.
 */

class BlockedPaymentMethodException(val errorCode:Int, message: String) : Exception(message) {}
