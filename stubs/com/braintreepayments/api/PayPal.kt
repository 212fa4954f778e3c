// Stand-in for Braintree's Android SDK, PayPal module (com.braintreepayments.api: PayPalClient,
// PayPalCheckoutRequest, PayPalListener, PayPalAccountNonce, BrowserSwitchResult and the errors
// UserCanceledException and ErrorWithResponse). Tokenizing checks the authorization and the
// request, then waits for the buyer's answer. The stand-in answers UNPAID: no buyer approves, so
// the listener hears that the buyer canceled. Only test code may set
// PayPalClient.paid to have a valid request approved with a nonce.
package com.braintreepayments.api

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import java.util.UUID

class PayPalCheckoutRequest(val amount: String, val hasUserLocationConsent: Boolean) {
    var currencyCode: String? = null
    var isAppLinkEnabled: Boolean = false
    var userAuthenticationEmail: String? = null
}

class PayPalAccountNonce internal constructor(val string: String)

interface PayPalListener {
    fun onPayPalSuccess(payPalAccountNonce: PayPalAccountNonce)

    fun onPayPalFailure(error: Exception)
}

class UserCanceledException(message: String) : Exception(message)

class ErrorWithResponse(val statusCode: Int, val errorResponse: String?, val fieldErrors: List<String>?) :
    Exception(errorResponse)

class BrowserSwitchResult internal constructor(val deepLinkUrl: Uri)

fun interface PayPalBrowserSwitchResultCallback {
    fun onResult(payPalAccountNonce: PayPalAccountNonce?, error: Exception?)
}

class PayPalClient(activity: FragmentActivity, private val braintreeClient: BraintreeClient) {
    companion object {
        /** Test switch: the buyer approves a valid request. */
        @JvmField
        var paid = false
    }

    private val main = Handler(Looper.getMainLooper())
    private var listener: PayPalListener? = null
    private var pending: PayPalCheckoutRequest? = null

    fun setListener(listener: PayPalListener) {
        this.listener = listener
    }

    fun tokenizePayPalAccount(activity: FragmentActivity, payPalRequest: PayPalCheckoutRequest) {
        val errors = mutableListOf<String>()
        if (payPalRequest.amount.toBigDecimalOrNull()?.signum() != 1) errors.add("amount is invalid: ${payPalRequest.amount}")
        if (payPalRequest.currencyCode?.matches(Regex("[A-Za-z]{3}")) != true) errors.add("currency_iso_code is invalid: ${payPalRequest.currencyCode}")
        if (!Regex("(sandbox|production|development)_[a-z0-9]+_[a-z0-9]+").matches(braintreeClient.authorization)) {
            main.post { listener?.onPayPalFailure(Exception("Tokenization Key or Client Token was invalid.")) }
            return
        }
        if (errors.isNotEmpty()) {
            main.post { listener?.onPayPalFailure(ErrorWithResponse(422, "Unprocessable entity", errors)) }
            return
        }
        pending = payPalRequest
        // The buyer's answer, as the browser switch would bring it back.
        main.post {
            if (pending !== payPalRequest) return@post
            pending = null
            if (paid) {
                listener?.onPayPalSuccess(PayPalAccountNonce(UUID.randomUUID().toString()))
            } else {
                listener?.onPayPalFailure(UserCanceledException("User canceled PayPal."))
            }
        }
    }

    /** The browser's return, when the intent is the deep link of a pending request. */
    fun parseBrowserSwitchResult(context: Context, intent: Intent?): BrowserSwitchResult? {
        val uri = intent?.data ?: return null
        if (pending == null || uri.scheme != braintreeClient.returnUrlScheme) return null
        return BrowserSwitchResult(uri)
    }

    fun clearActiveBrowserSwitchRequests(context: Context) {
        pending = null
    }

    fun onBrowserSwitchResult(result: BrowserSwitchResult, callback: PayPalBrowserSwitchResultCallback) {
        if (result.deepLinkUrl.lastPathSegment == "success" && paid) {
            callback.onResult(PayPalAccountNonce(UUID.randomUUID().toString()), null)
        } else {
            callback.onResult(null, UserCanceledException("User canceled PayPal."))
        }
    }
}
