/*
 * Back-press handler that asks the billing activity to cancel its purchase when the flag allows,
 * and otherwise does nothing.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import androidx.activity.OnBackPressedCallback

class CancelPurchaseOnBack (private val canCancel: Boolean, private val billing: StripeBilling) :
    (OnBackPressedCallback) -> Unit {
    override fun invoke(callback: OnBackPressedCallback) {
        if (canCancel) {
            billing.cancelPurchase()
        }
    }
}
