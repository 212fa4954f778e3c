// Stand-in for Stripe's Android SDK (com.stripe.android.paymentsheet.PaymentSheetResult and the
// option and result callbacks of the flow controller).
package com.stripe.android.paymentsheet

import com.stripe.android.paymentsheet.model.PaymentOption

sealed class PaymentSheetResult {
    object Completed : PaymentSheetResult()

    object Canceled : PaymentSheetResult()

    class Failed(val error: Throwable) : PaymentSheetResult()
}

fun interface PaymentOptionCallback {
    fun onPaymentOption(paymentOption: PaymentOption?)
}

fun interface PaymentSheetResultCallback {
    fun onPaymentSheetResult(paymentSheetResult: PaymentSheetResult)
}
