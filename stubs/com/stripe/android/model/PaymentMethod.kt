// Stand-in for Stripe's Android SDK (com.stripe.android.model.PaymentMethod): the payment method
// that the payment sheet stand-in makes from what its user entered.
package com.stripe.android.model

import com.stripe.android.model.wallets.Wallet

data class PaymentMethod(
    val id: String?,
    val type: Type?,
    val card: Card? = null
) {
    enum class Type(val code: String) {
        Card("card"),
        Alipay("alipay"),
        AmazonPay("amazon_pay"),
        CashAppPay("cashapp")
    }

    data class Card(
        val last4: String?,
        val country: String?,
        val funding: String?,
        val wallet: Wallet? = null
    )
}
