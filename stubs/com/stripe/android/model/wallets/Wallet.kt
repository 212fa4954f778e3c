// Stand-in for Stripe's Android SDK (com.stripe.android.model.wallets.Wallet): the wallet that
// holds a card, e.g. Google Pay.
package com.stripe.android.model.wallets

data class Wallet(val walletType: Type) {
    enum class Type {
        GooglePay
    }
}
