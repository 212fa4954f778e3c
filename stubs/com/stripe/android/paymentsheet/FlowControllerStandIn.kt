// Stand-in for Stripe's Android SDK: the payment sheet's flow controller. It checks the
// configuration it is given, offers the payment methods that configuration allows, and turns the
// option its user picks (PaymentSheetUser, the person in front of the sheet) into a PaymentMethod
// for the app's CreateIntentCallback. Confirming an intent answers UNPAID (Failed): no payment is
// taken. Only test code may set PaymentSheetUser.paid to have a valid intent reported Completed.
package com.stripe.android.paymentsheet

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import com.stripe.android.PaymentConfiguration
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.wallets.Wallet
import com.stripe.android.paymentsheet.model.PaymentOption
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class FlowControllerStandIn(
    private val activity: ComponentActivity,
    private val paymentOptionCallback: PaymentOptionCallback,
    private val createIntentCallback: CreateIntentCallback,
    private val paymentResultCallback: PaymentSheetResultCallback
) : PaymentSheet.FlowController {
    private val main = Handler(Looper.getMainLooper())
    private var configuration: PaymentSheet.Configuration? = null
    private var selectedMethod: PaymentMethod? = null
    private var selectedCode: String? = null

    override var paymentOption: PaymentOption? = null
        private set

    override fun configureWithIntentConfiguration(
        intentConfiguration: PaymentSheet.IntentConfiguration,
        configuration: PaymentSheet.Configuration?,
        callback: PaymentSheet.FlowController.ConfigCallback
    ) {
        val key = PaymentConfiguration.publishableKey
        val mode = intentConfiguration.mode as PaymentSheet.IntentConfiguration.Mode.Payment
        val error = when {
            key == null -> IllegalStateException("PaymentConfiguration was not initialized")
            !key.startsWith("pk_") -> IllegalArgumentException("Invalid Publishable Key: $key")
            mode.amount <= 0 -> IllegalArgumentException("Invalid amount ${mode.amount}")
            !Regex("[A-Za-z]{3}").matches(mode.currency) -> IllegalArgumentException("Invalid currency ${mode.currency}")
            else -> null
        }
        if (error == null) {
            this.configuration = configuration
        }
        main.post { callback.onConfigured(error == null, error) }
    }

    /** The payment method codes the sheet offers, in the configured order. */
    fun offeredMethods(): List<String> {
        val config = configuration ?: return emptyList()
        val offered = mutableListOf("card", "alipay", "amazon_pay", "cashapp")
        if (config.googlePay != null) offered.add("google_pay")
        offered.addAll(config.externalPaymentMethods)
        val order = config.paymentMethodOrder.filter { it in offered }
        return order + offered.filter { it !in order }
    }

    /**
     * This only records the controller as the open sheet for PaymentSheetUser to act on, and
     * nothing is shown, whereas Stripe's SDK opens its payment option sheet.
     */
    override fun presentPaymentOptions() {
        check(configuration != null) { "FlowController must be configured first" }
        PaymentSheetUser.sheet = this
    }

    /** The user picked an option in the list (null: closed it without a choice). */
    internal fun choose(code: String?, card: PaymentMethod.Card?) {
        PaymentSheetUser.sheet = null
        if (code == null) {
            paymentOptionCallback.onPaymentOption(paymentOption)
            return
        }
        require(code in offeredMethods()) { "$code is not offered: ${offeredMethods()}" }
        selectedCode = code
        selectedMethod = when (code) {
            "card", "google_pay" -> PaymentMethod(newId("pm"), PaymentMethod.Type.Card, card)
            "external_paypal" -> null
            else -> PaymentMethod(newId("pm"), PaymentMethod.Type.values().first { it.code == code })
        }
        val label = when (code) {
            "card" -> "····${card!!.last4}"
            "google_pay" -> "Google Pay"
            "alipay" -> "Alipay"
            "amazon_pay" -> "Amazon Pay"
            "cashapp" -> "Cash App Pay"
            "external_paypal" -> "PayPal"
            else -> code
        }
        // Every option gets the same generic card drawable in this stub, whereas Stripe's SDK
        // shows the icon of the chosen method or card brand.
        paymentOption = PaymentOption(label) {
            ContextCompat.getDrawable(activity, R.drawable.stripe_ic_paymentsheet_card_unknown)!!
        }
        paymentOptionCallback.onPaymentOption(paymentOption)
    }

    override fun confirm() {
        val method = selectedMethod
        if (method == null) {
            val error = IllegalStateException(
                if (selectedCode == null) "No payment option selected" else "No confirm handler for $selectedCode"
            )
            main.post { paymentResultCallback.onPaymentSheetResult(PaymentSheetResult.Failed(error)) }
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            // shouldSavePaymentMethod is always false in this stub, whereas Stripe's SDK passes on
            // the user's choice to save the method.
            val result = when (val created = createIntentCallback.onCreateIntent(method, false)) {
                is CreateIntentResult.Failure -> PaymentSheetResult.Failed(created.cause)
                is CreateIntentResult.Success -> confirmIntent(created.clientSecret)
            }
            paymentResultCallback.onPaymentSheetResult(result)
        }
    }

    /**
     * Only the client secret's form is checked, with no call to Stripe's API, whereas the SDK
     * confirms the PaymentIntent with Stripe.
     */
    private fun confirmIntent(clientSecret: String): PaymentSheetResult {
        val match = Regex("(pi_[A-Za-z0-9]+)_secret_[A-Za-z0-9]+").matchEntire(clientSecret)
            ?: return PaymentSheetResult.Failed(IllegalArgumentException("Invalid PaymentIntent client secret"))
        if (PaymentSheetUser.paid) {
            return PaymentSheetResult.Completed
        }
        return PaymentSheetResult.Failed(
            IllegalStateException("PaymentIntent ${match.groupValues[1]} was not paid")
        )
    }

    private fun newId(prefix: String) = prefix + "_" + UUID.randomUUID().toString().replace("-", "").take(24)
}
