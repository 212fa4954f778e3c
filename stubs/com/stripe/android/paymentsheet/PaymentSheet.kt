// Stand-in for Stripe's Android SDK (com.stripe.android.paymentsheet.PaymentSheet): the
// configuration classes the code builds and the FlowController it drives. The controller itself
// is FlowControllerStandIn (same folder).
package com.stripe.android.paymentsheet

import androidx.activity.ComponentActivity
import com.stripe.android.paymentsheet.model.PaymentOption

class PaymentSheet private constructor() {

    interface FlowController {
        val paymentOption: PaymentOption?

        fun configureWithIntentConfiguration(
            intentConfiguration: IntentConfiguration,
            configuration: Configuration?,
            callback: ConfigCallback
        )

        fun presentPaymentOptions()

        fun confirm()

        fun interface ConfigCallback {
            fun onConfigured(success: Boolean, error: Throwable?)
        }

        companion object {
            @JvmStatic
            fun create(
                activity: ComponentActivity,
                paymentOptionCallback: PaymentOptionCallback,
                createIntentCallback: CreateIntentCallback,
                paymentResultCallback: PaymentSheetResultCallback
            ): FlowController = FlowControllerStandIn(
                activity, paymentOptionCallback, createIntentCallback, paymentResultCallback
            )
        }
    }

    class IntentConfiguration(val mode: Mode) {
        sealed class Mode {
            class Payment(val amount: Long, val currency: String) : Mode()
        }
    }

    class GooglePayConfiguration(
        val environment: Environment,
        val countryCode: String,
        val currencyCode: String? = null,
        val amount: Long? = null,
        val label: String? = null
    ) {
        enum class Environment { Production, Test }
    }

    class BillingDetailsCollectionConfiguration(
        val name: CollectionMode,
        val phone: CollectionMode,
        val email: CollectionMode,
        val address: AddressCollectionMode,
        val attachDefaultsToPaymentMethod: Boolean
    ) {
        enum class CollectionMode { Never }

        enum class AddressCollectionMode { Never, Full }
    }

    class CustomerConfiguration(val id: String, val ephemeralKeySecret: String)

    class Colors private constructor() {
        companion object {
            /**
             * Colors and PrimaryButtonColors carry no color values in this stub, whereas in
             * Stripe's SDK defaultLight holds the light theme's default colors.
             */
            val defaultLight = Colors()
        }
    }

    class PrimaryButtonColors private constructor() {
        companion object {
            val defaultLight = PrimaryButtonColors()
        }
    }

    class PrimaryButton(val colorsDark: PrimaryButtonColors? = null)

    class Appearance(val colorsDark: Colors? = null, val primaryButton: PrimaryButton? = null)

    class BillingDetails(val email: String? = null)

    enum class PaymentMethodLayout { Vertical }

    class Configuration internal constructor(
        val merchantDisplayName: String,
        val customer: CustomerConfiguration?,
        val googlePay: GooglePayConfiguration?,
        val defaultBillingDetails: BillingDetails?,
        val paymentMethodOrder: List<String>,
        val externalPaymentMethods: List<String>
    ) {
        class Builder(private val merchantDisplayName: String) {
            private var customer: CustomerConfiguration? = null
            private var googlePay: GooglePayConfiguration? = null
            private var defaultBillingDetails: BillingDetails? = null
            private var paymentMethodOrder: List<String> = emptyList()
            private var externalPaymentMethods: List<String> = emptyList()

            /**
             * paymentMethodLayout, allowsDelayedPaymentMethods, appearance and
             * billingDetailsCollectionConfiguration drop their argument in this stub and leave it
             * out of the built Configuration, whereas Stripe's SDK applies them to the sheet.
             */
            fun paymentMethodLayout(layout: PaymentMethodLayout) = this
            fun customer(customer: CustomerConfiguration?) = apply { this.customer = customer }
            fun googlePay(googlePay: GooglePayConfiguration?) = apply { this.googlePay = googlePay }
            fun allowsDelayedPaymentMethods(allows: Boolean) = this
            fun appearance(appearance: Appearance) = this
            fun defaultBillingDetails(details: BillingDetails) = apply { defaultBillingDetails = details }
            fun billingDetailsCollectionConfiguration(config: BillingDetailsCollectionConfiguration) = this
            fun paymentMethodOrder(order: List<String>) = apply { paymentMethodOrder = order }
            fun externalPaymentMethods(methods: List<String>) = apply { externalPaymentMethods = methods }

            fun build() = Configuration(
                merchantDisplayName, customer, googlePay, defaultBillingDetails,
                paymentMethodOrder, externalPaymentMethods
            )
        }
    }
}
