// Stand-in for Stripe's Android SDK (com.stripe.android.PaymentConfiguration): holds the
// publishable key that the payment sheet stand-in checks when it is configured.
package com.stripe.android

import android.content.Context

class PaymentConfiguration private constructor() {
    companion object {
        internal var publishableKey: String? = null

        @JvmStatic
        fun init(context: Context, publishableKey: String) {
            this.publishableKey = publishableKey
        }
    }
}
