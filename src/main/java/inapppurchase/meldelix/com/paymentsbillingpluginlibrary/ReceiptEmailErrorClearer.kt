/*
 * Text watcher that clears the receipt email field's error as soon as its text changes, so an old
 * validation message goes away while the user edits.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import android.text.Editable
import android.text.TextWatcher
import inapppurchase.meldelix.com.paymentsbillingpluginlibrary.databinding.StripeBillingActivityBinding

class ReceiptEmailErrorClearer(private val binding: StripeBillingActivityBinding) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Only this callback acts; setting null removes any shown error on each keystroke, even
        // when none was set.
        binding.receiptEmailField.error = null
    }
}
