// Stand-in for Stripe's Android SDK (com.stripe.android.core.exception.APIConnectionException):
// the error for a failed connection to Stripe's API.
package com.stripe.android.core.exception

class APIConnectionException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
