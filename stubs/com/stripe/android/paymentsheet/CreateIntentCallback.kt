// Stand-in for Stripe's Android SDK (com.stripe.android.paymentsheet.CreateIntentCallback and
// CreateIntentResult): the app makes the PaymentIntent when the user confirms.
package com.stripe.android.paymentsheet

import com.stripe.android.model.PaymentMethod

interface CreateIntentCallback {
    suspend fun onCreateIntent(
        paymentMethod: PaymentMethod,
        shouldSavePaymentMethod: Boolean
    ): CreateIntentResult
}

sealed class CreateIntentResult {
    class Success(val clientSecret: String) : CreateIntentResult()

    class Failure(val cause: Exception, val displayMessage: String? = null) : CreateIntentResult()
}
