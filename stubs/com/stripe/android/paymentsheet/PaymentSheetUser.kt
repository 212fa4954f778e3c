// Stand-in for Stripe's Android SDK: the person in front of the payment sheet's option list.
// Tests use it to pick a payment method (a new card, a card in Google Pay, or another method the
// sheet offers) or to close the list. paid is the test switch that makes the sheet report a
// confirmed intent as paid; nothing else sets it.
package com.stripe.android.paymentsheet

import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.wallets.Wallet

object PaymentSheetUser {
    /** Test switch: a confirmed intent is reported Completed instead of unpaid. */
    @JvmField
    var paid = false

    /** The flow controller whose option list is open, or null. */
    internal var sheet: FlowControllerStandIn? = null

    @JvmStatic
    fun isShowingOptions() = sheet != null

    /** Enters a new card. */
    @JvmStatic
    fun pickCard(number: String, country: String, funding: String) {
        openSheet().choose("card", card(number, country, funding, null))
    }

    /** Picks Google Pay with a card held in it. */
    @JvmStatic
    fun pickGooglePay(number: String, country: String, funding: String) {
        openSheet().choose("google_pay", card(number, country, funding, Wallet(Wallet.Type.GooglePay)))
    }

    /** Picks a method that needs no card: alipay, amazon_pay, cashapp or external_paypal. */
    @JvmStatic
    fun pick(code: String) {
        openSheet().choose(code, null)
    }

    /** Closes the option list without a choice. */
    @JvmStatic
    fun close() {
        openSheet().choose(null, null)
    }

    private fun openSheet() = sheet ?: throw IllegalStateException("The payment option list is not open")

    private fun card(number: String, country: String, funding: String, wallet: Wallet?): PaymentMethod.Card {
        val digits = number.filter { it.isDigit() }
        require(digits.length in 12..19 && luhn(digits)) { "Invalid card number" }
        return PaymentMethod.Card(digits.takeLast(4), country, funding, wallet)
    }

    private fun luhn(digits: String): Boolean = digits.reversed().mapIndexed { i, c ->
        val d = c - '0'
        if (i % 2 == 1) (if (d * 2 > 9) d * 2 - 9 else d * 2) else d
    }.sum() % 10 == 0
}
