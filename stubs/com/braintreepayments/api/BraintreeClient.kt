// Stand-in for Braintree's Android SDK (com.braintreepayments.api.BraintreeClient): holds the
// authorization and the return URL scheme of the browser switch.
package com.braintreepayments.api

import android.content.Context

class BraintreeClient(
    context: Context,
    internal val authorization: String,
    internal val returnUrlScheme: String
)
