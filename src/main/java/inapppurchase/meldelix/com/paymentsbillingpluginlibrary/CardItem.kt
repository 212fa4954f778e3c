/*
 * Custom view that shows a Stripe payment option's icon and label, or a generic unknown-card icon
 * and default text when the option is null.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.stripe.android.paymentsheet.model.PaymentOption
import inapppurchase.meldelix.com.paymentsbillingpluginlibrary.databinding.CardItemViewBinding

internal class CardItem : ConstraintLayout {

    /**
     * Only the two-argument constructor is declared, so callers must supply an AttributeSet, as
     * XML inflation does.
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr)

    /**
     * Inflated with attachToParent true, so the layout's views become children of this
     * ConstraintLayout during construction.
     */
    private val binding = CardItemViewBinding.inflate(LayoutInflater.from(context), this, true)

    fun setFromStripePaymentOption(paymentOption: PaymentOption?) {
        with(binding) {
            if (paymentOption == null) {
                cardBrandImage.setImageResource(com.stripe.android.paymentsheet.R.drawable.stripe_ic_paymentsheet_card_unknown)
                cardFinalDigitsText.text = context.getText(R.string.default_card_number)
            } else {
                cardBrandImage.setImageDrawable(paymentOption.icon())
                cardFinalDigitsText.text = paymentOption.label
            }
        }
    }
}
