// Stand-in for Stripe's Android SDK (com.stripe.android.paymentsheet.model.PaymentOption): the
// option the user chose in the sheet, with its label and icon.
package com.stripe.android.paymentsheet.model

import android.graphics.drawable.Drawable

class PaymentOption internal constructor(
    val label: String,
    private val iconLoader: () -> Drawable
) {
    fun icon(): Drawable = iconLoader()

    override fun toString() = "PaymentOption(label=$label)"
}
