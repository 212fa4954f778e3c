/*
 * Runs a checkout screen for one in-app purchase. It restores a purchase request from the launch
 * extras or from saved state, fills a bottom-sheet layout from it, and configures a Stripe
 * PaymentSheet flow controller whose selected option is shown in that layout. Pressing pay takes
 * one of two paths: it confirms through the flow controller, which calls onCreateIntent to get a
 * client secret from the purchase server or from vendor data, or it tokenizes a PayPal account
 * through Braintree. completePurchase, cancelPurchase and failPurchase each report to the game
 * through UnityHelper and finish the activity, usually after posting a funnel event.
 * purchaseResult collects the ids, vendor and email along the way and is sent with each report.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.doOnTextChanged
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.ErrorWithResponse
import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.PayPalCheckoutRequest
import com.braintreepayments.api.PayPalClient
import com.braintreepayments.api.PayPalListener
import com.braintreepayments.api.UserCanceledException
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.isServerError
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.result.Result
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.stripe.android.PaymentConfiguration
import com.stripe.android.core.exception.APIConnectionException
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.wallets.Wallet
import com.stripe.android.paymentsheet.CreateIntentCallback
import com.stripe.android.paymentsheet.CreateIntentResult
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.stripe.android.paymentsheet.model.PaymentOption
import inapppurchase.meldelix.com.paymentsbillingpluginlibrary.databinding.StripeBillingActivityBinding
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Implements PayPalListener so the Braintree PayPal client reports tokenization results to
 * onPayPalSuccess and onPayPalFailure; browser-switch returns are handled separately in onResume.
 */
class StripeBilling : AppCompatActivity(), PayPalListener {
    /**
     * Vendors from the request, keyed by name; a later vendor with the same name replaces an
     * earlier one. Lookups for STRIPE, BRAINTREE, GOOGLE_WALLET_STRIPE and the post-intent names
     * decide which payment paths are offered.
     */
    private val vendorMap = HashMap<String, Vendor>()

    private lateinit var binding: StripeBillingActivityBinding
    private lateinit var gameObjectName: String
    private lateinit var billingUtils: BillingUtils
    /**
     * Counts failed PaymentSheet configurations; onConfigured gives up when it reaches 5.
     */
    private var numRetries = 0
    private lateinit var paymentSheet: PaymentSheet.FlowController
    /**
     * setContentView is deferred to the first onPaymentOptionChanged, so nothing is shown while
     * the sheet is still configuring; this flag keeps it to a single call.
     */
    private var isContentViewSet = false
    private lateinit var requestObject: PurchaseRequest
    /**
     * Kept as the raw JSON that requestObject was decoded from, so onSaveInstanceState can store
     * it unchanged.
     */
    private lateinit var requestJsonString: String
    private lateinit var publishableKey: String
    /**
     * Null until setUpState decodes the request; the payment paths fill in ids, vendor and email,
     * and the result is sent to the game as a map.
     */
    private var purchaseResult: PurchaseResult? = null
    /**
     * Email typed before recreation. When it is non-empty, setUpViews prefers it over the user's
     * email from the request.
     */
    private var lastFilledReceiptEmail = ""

    /**
     * Both clients are set in initPaymentSheet only when a Braintree vendor with a token exists;
     * otherwise they stay null and onResume skips PayPal handling.
     */
    private var braintreeClient: BraintreeClient? = null
    private var paypalClient: PayPalClient? = null

    /**
     * Lets reports sent before setUpState has built a result still pass a map, which is empty in
     * that case.
     */
    private fun getPurchaseResultMapIfInitialized(): Map<String, Any?> {
        return purchaseResult?.toMap() ?: HashMap()
    }

    companion object {
        private const val LOG_TAG = "StripeBilling"
        /**
         * These keys are shared by the launch intent extras and onSaveInstanceState, so setUpState
         * reads either source the same way.
         */
        const val GAME_OBJECT_NAME_KEY = "com.meldelix.inapppurchase.GameObjectName"
        const val CALLBACKS_KEY = "com.meldelix.inapppurchase.Callbacks"
        const val JSON_KEY = "com.meldelix.inapppurchase.RequestJson"
        const val PUBLISHABLE_KEY_KEY = "com.meldelix.inapppurchase.PublishableKey"
        const val EMAIL_TEXT_KEY = "com.meldelix.inapppurchase.EmailText"
        private const val MELDELIX_NAME = "Example Games LLC"

        private const val STRIPE = "STRIPE"
        private const val BRAINTREE = "BRAINTREE"
        private const val GOOGLE_WALLET_STRIPE = "GOOGLE_WALLET_STRIPE"

        /**
         * App ids for which Google Pay is configured with the test environment instead of
         * production.
         */
        private val TEST_APP_IDS = listOf("TEST_APP_ID_1", "TEST_APP_ID_2")

        /**
         * Maximum length of the product id in tracking events; see sanitizeProductId.
         */
        private const val TRACK_MAX_LENGTH = 45

        /**
         * Static flag set true at the start of onCreate and false in finish; other code can read
         * it without an activity reference.
         */
        var isProcessing = false

        /** Where the funnel events are posted. */
        @JvmStatic
        var trackingUrl = "https://api.tracking.example/track/events"

        // Payment types whose intent is created by the purchase server when the user confirms
        private val PRE_INTENT_VENDOR_NAME = mapOf(
            PaymentMethod.Type.Card.toString() to STRIPE,
        )

        // Payment types whose intent client secret is already attached to the matching vendor
        private val POST_INTENT_VENDOR_NAME_MAP = mapOf(
            PaymentMethod.Type.Alipay.toString() to "ALIPAY_STRIPE",
            PaymentMethod.Type.AmazonPay.toString() to "AMAZON_PAY_STRIPE",
            Wallet.Type.GooglePay.toString() to GOOGLE_WALLET_STRIPE,
            PaymentMethod.Type.CashAppPay.toString() to "CASH_APP_PAY_STRIPE"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isProcessing = true
        // The launch extras are used only on first creation; after recreation the saved bundle
        // carries the same keys plus the typed email.
        val isSetupSuccessful = setUpState(savedInstanceState ?: intent.extras)
        if (!isSetupSuccessful) {
            return
        }

        // Only the first creation logs the checkout view, so a rotation or a restore does not
        // count it twice.
        if (savedInstanceState == null) {
            logToTrack(
                "count.apk_android_funnel",
                "1.0.0",
                "apk_android_funnel",
                "checkout",
                "view",
                sanitizeProductId(requestObject.product.id),
                milestone = requestObject.request.id
            )
        }

        // Order matters: the binding must exist before setUpViews and setUpBehavior touch views,
        // and PaymentConfiguration must hold the publishable key before initPaymentSheet
        // configures the flow controller.
        binding = StripeBillingActivityBinding.inflate(layoutInflater)
        setUpViews()
        setUpBehavior()
        PaymentConfiguration.init(this, publishableKey)
        initPaymentSheet()
    }

    // Save the launch state so the purchase can resume if the activity is recreated.
    override fun onSaveInstanceState(outState: Bundle) {
        // setUpState reads each of these values back; a missing callbacks string or game object
        // name there ends the activity.
        outState.putString(GAME_OBJECT_NAME_KEY, gameObjectName)
        outState.putString(CALLBACKS_KEY, billingUtils.ToString())
        outState.putString(JSON_KEY, requestJsonString)
        outState.putString(PUBLISHABLE_KEY_KEY, publishableKey)
        // The email is saved only when non-empty, so a restore otherwise falls back to the
        // request's user email.
        if (binding.receiptEmailField.editText?.text?.isNotEmpty() == true) {
            outState.putString(EMAIL_TEXT_KEY, binding.receiptEmailField.editText?.text.toString())
        }
        super.onSaveInstanceState(outState)
    }

    override fun finish() {
        // Clears the static flag on every call, whether finish comes from completion, cancel,
        // failure or the hidden bottom sheet.
        isProcessing = false
        super.finish()
    }

    /**
     * Restores the purchase state from the launch intent or a saved instance state.
     * Returns false if the activity cannot continue.
     */
    private fun setUpState(savedInstanceState: Bundle?): Boolean {
        // Neither the intent extras nor saved state exist. Nothing is reported to the game,
        // because billingUtils and gameObjectName are not known yet.
        if (savedInstanceState == null) {
            Log.e(LOG_TAG, "State could not be set up, no intent or savedInstanceState")
            return false
        }

        // The callbacks string must contain at least 6 '|' separators
        val callbacksString = savedInstanceState.getString(CALLBACKS_KEY) ?: ""
        // Example: "a|b|c|d|e|f|g" has 6 separators and passes; with 5, the activity finishes
        // without reporting to the game.
        val junctions = callbacksString.count { char -> char == '|' }
        if (junctions < 6) {
            Log.e(LOG_TAG, "Could not set up callbacks, invalid string")
            finish()
            return false
        }

        // Every report to the game uses billingUtils, so it is assigned before any failPurchase
        // call below.
        billingUtils = BillingUtils(callbacksString)

        val localGameObjectName = savedInstanceState.getString(GAME_OBJECT_NAME_KEY)
        if (localGameObjectName.isNullOrEmpty()) {
            Log.e(LOG_TAG, "Could not set up callbacks, gameObjectName is null")
            finish()
            return false
        }

        gameObjectName = localGameObjectName

        val localPublishableKey = savedInstanceState.getString(PUBLISHABLE_KEY_KEY)
        if (localPublishableKey.isNullOrEmpty()) {
            Log.e(LOG_TAG, "Could not init Stripe, publishableKey is null")
            // Tracking is off here because logToTrack and sanitizeProductId read requestObject,
            // which is still uninitialized at this point.
            failPurchase(
                20001,
                shouldLogToTrack = false
            )
            return false
        }

        publishableKey = localPublishableKey
        lastFilledReceiptEmail = savedInstanceState.getString(EMAIL_TEXT_KEY) ?: ""

        requestJsonString = savedInstanceState.getString(JSON_KEY) ?: ""

        // Any decoding exception ends the purchase with code 20001, again without tracking.
        requestObject = try {
            jsonIgnoreUnknown.decodeFromString<PurchaseRequest>(requestJsonString)
        } catch (e: Exception) {
            Log.e(LOG_TAG, e.message ?: "Could not decode request JSON. Error unknown.")
            failPurchase(
                20001,
                shouldLogToTrack = false
            )
            return false
        }

        // purchaseResult starts with only the request and product ids; the payment paths fill in
        // the rest.
        purchaseResult = PurchaseResult(requestObject.request.id, requestObject.product.id)
        for (vendor in requestObject.vendors) {
            vendorMap[vendor.name] = vendor
        }

        // The Stripe vendor is mandatory because its pricing drives the PaymentSheet amount and
        // the displayed price. requestObject exists by now, so this failure is tracked.
        if (!vendorMap.containsKey(STRIPE)) {
            Log.e(LOG_TAG, "Stripe vendor unavailable.")
            failPurchase(20001)
            return false
        }

        // Creates the flow controller during onCreate and wires three callbacks: option changes go
        // to onPaymentOptionChanged, intent creation goes to the suspend onCreateIntent, and final
        // results go to onPaymentResult.
        paymentSheet = PaymentSheet.FlowController.create(
            this,
            ::onPaymentOptionChanged,
            object : CreateIntentCallback {
                override suspend fun onCreateIntent(
                    paymentMethod: PaymentMethod,
                    shouldSavePaymentMethod: Boolean
                ): CreateIntentResult {
                    // The this@ qualifier targets the activity's private method of the same name;
                    // without it, the anonymous object's own onCreateIntent would call itself.
                    return this@StripeBilling.onCreateIntent(paymentMethod,shouldSavePaymentMethod)
                }
            },
            ::onPaymentResult
        )

        return true
    }

    private fun setUpViews() {
        binding.checkoutProductView.productName = requestObject.product.name
        // Price and tax text come from the Stripe vendor's pricing and are empty when that pricing
        // is absent.
        binding.checkoutProductView.productPrice = (
            vendorMap[STRIPE]?.product_pricing?.total ?: ""
        )
        binding.checkoutProductView.productImageUrl = requestObject.product.imageUrl ?: ""
        binding.checkoutProductView.productDescription = requestObject.product.description
        binding.checkoutProductView.productTaxDescription = (
            vendorMap[STRIPE]?.product_pricing?.description ?: ""
        )

        // Without localizations the layout keeps its own default texts.
        requestObject.localizations?.let { localizations ->
            binding.checkoutView.text = localizations.checkout
            binding.receiptEmailField.hint = localizations.email
            // A null checkbox text hides the consent field; onPaymentOptionChanged shows it again
            // only when this text exists.
            if (localizations.pre_purchase_checkbox == null) {
                binding.termsConsentTextField.visibility = View.GONE
            } else {
                setTextViewFromHtml(binding.termsConsentTextField, localizations.pre_purchase_checkbox)
            }

            binding.payNowButton.text = localizations.pay_now

            setTextViewFromHtml(binding.tosPrivacyAcknowledgementTextView, localizations.pre_purchase_consent)
        }

        binding.receiptEmailField.editText?.let {
            // Priority order: the email typed before recreation, then the user's email from the
            // request, else empty.
            it.setText(lastFilledReceiptEmail.ifEmpty { requestObject.user.email ?: "" })
        }

        // The bars stay hidden until onConfigured shows them after a successful configuration.
        toggleSystemBars(false)

        // Recalculate the bottom padding whenever the checkout layout changes so the
        // bottom part of the checkout page stays reachable.
        binding.checkoutLayout.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            if (v == binding.checkoutLayout) {
                // The view check limits the recalculation to layout changes of the checkout layout
                // itself.
                recalculateScrollviewHeight()
            }
        }
    }

    /**
     * This is in a separate function so it can be called from an onLayoutChange callback
     */
    private fun recalculateScrollviewHeight() {
        // Example: layout height 1000, scroll view top 200 and height 900; since 900 > 800, the
        // acknowledgement text gets 200 bottom padding. With height 700 nothing changes. The
        // padding is only ever set here, never reset.
        binding.checkoutScrollview.also { scrollview ->
            if (scrollview.height > binding.checkoutLayout.height - scrollview.top) {
                binding.tosPrivacyAcknowledgementTextView.setPadding(
                    binding.tosPrivacyAcknowledgementTextView.paddingLeft, binding.tosPrivacyAcknowledgementTextView.paddingTop, binding.tosPrivacyAcknowledgementTextView.paddingRight, scrollview.top
                )
            }
        }
    }

    private fun setTextViewFromHtml(textView: TextView, htmlText: String) {
        // The link movement method makes links in the HTML text clickable.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.text = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT)
    }

    private fun toggleSystemBars(show: Boolean) {
        // Without an insets controller the call returns and does nothing. The transient behaviour
        // lets a swipe show hidden bars temporarily.
        with(WindowCompat.getInsetsController(window, window.decorView) ?: return) {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (show) {
                show(WindowInsetsCompat.Type.systemBars())
            } else {
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    private fun presentPaymentOptions() {
        // Logs all vendor names joined with "; ", for example "STRIPE; BRAINTREE", before opening
        // the option list; the user's choice comes back through onPaymentOptionChanged.
        logToTrack(
            "count.apk_android_funnel",
            "1.0.0",
            "apk_android_funnel",
            "payment_method_viewed",
            "view",
            sanitizeProductId(requestObject.product.id),
            genus = vendorMap.keys.joinToString("; "),
            milestone = requestObject.request.id
        )
        paymentSheet.presentPaymentOptions()
    }
    private fun setUpBehavior() {
        initBottomSheetBehavior()

        binding.currentlySelectedCard.setOnClickListener {
            // Loading is turned on before opening the list; onPaymentOptionChanged turns it off
            // when the list returns.
            setLoading(true)
            presentPaymentOptions()
        }

        // Clears any shown email error as soon as the user edits the field.
        binding.receiptEmailField.editText?.doOnTextChanged { _, _, _, _ ->
            binding.receiptEmailField.error = null
        }

        binding.payNowButton.setOnClickListener {
            val userEmail = binding.receiptEmailField.editText?.text.toString()
            // The whole text must match the platform email pattern before any payment starts.
            if (validateEmail(userEmail)) {
                // Card labels map to the card code and other options to their label, so the
                // external PayPal option arrives here as "PayPal".
                when (val paymentMethodName = getPaymentMethodName(paymentSheet.paymentOption)) {
                    "PayPal" -> {
                        handleBraintreePayment()
                    }
                    else -> {
                        logToTrack(
                            "count.apk_android_funnel",
                            "1.0.0",
                            "apk_android_funnel",
                            "payment_selection",
                            "view",
                            sanitizeProductId(requestObject.product.id),
                            family = getIntentId(),
                            genus = paymentMethodName,
                            milestone = requestObject.request.id
                        )
                        // confirm makes the flow controller call onCreateIntent for a client
                        // secret; the outcome then arrives at onPaymentResult.
                        paymentSheet.confirm()
                    }
                }
            } else {
                // An empty field shows the missing-email text; any other invalid value shows the
                // invalid-email text.
                if (binding.receiptEmailField.editText?.text.isNullOrEmpty()) {
                    binding.receiptEmailField.error = requestObject.localizations?.email_error
                } else {
                    binding.receiptEmailField.error = requestObject.localizations?.email_invalid_error
                }
            }
        }
        // Starts with cancelling allowed.
        setCancelBehaviors(true)
    }

    private fun validateEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Each call adds another back-press callback. The dispatcher uses the most recently added
     * enabled one, so back press cancels only while the latest call allows it.
     */
    private fun setCancelBehaviors(enable: Boolean) {
        // The touch-outside and cancel-button listeners are replaced on each call, so only the
        // latest enable value applies to them.
        onBackPressedDispatcher.addCallback(this, onBackPressed = CancelPurchaseOnBack(enable, this))
        binding.touchOutside.setOnClickListener {
            if (enable) {
                cancelPurchase()
            }
        }
        binding.cancelButton.setOnClickListener {
            if (enable) cancelPurchase()
        }
    }

    private fun initBottomSheetBehavior() {
        // The sheet is kept expanded and cannot be dragged, so only code hides it.
        val behavior = BottomSheetBehavior.from(binding.checkoutLayout)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.isDraggable = false
        val callback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Hiding the sheet finishes without reporting to the game; zero transitions remove
                // the exit animation.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    finish()
                    overridePendingTransition(0, 0)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) { }
        }
        behavior.addBottomSheetCallback(callback)
    }

    private fun setLoading(isLoading: Boolean) {
        // Cancel actions are disabled while loading, so a back press or outside tap cannot abandon
        // a purchase mid-request.
        setCancelBehaviors(!isLoading)
        binding.apply {
            payNowButton.isEnabled = !isLoading
            currentlySelectedCard.isEnabled = !isLoading
            loadingIndicator.visibility = if (isLoading) View.VISIBLE else View.GONE
        }
    }

    /**
     * Called from onCreate and again from onConfigured after each failed configuration. Each call
     * rebuilds the whole configuration and, when a Braintree token exists, creates new Braintree
     * and PayPal clients.
     */
    private fun initPaymentSheet() {
        // Setup payment sheet
        val stripeVendor = vendorMap[STRIPE] ?: run {
            Log.e(LOG_TAG, "Could not find Stripe vendor")
            return
        }
        // The sheet amount is the Stripe vendor's stripe_amount in that vendor's currency.
        val mode =
            PaymentSheet.IntentConfiguration.Mode.Payment(
                amount = stripeVendor.product_pricing.stripe_amount,
                currency = stripeVendor.product_pricing.currency
            )

        val intentConfiguration =
            PaymentSheet.IntentConfiguration(
                mode = mode
            )

        // Google Pay is offered only when a GOOGLE_WALLET_STRIPE vendor exists. It uses that
        // vendor's own amount and currency, with the country fixed to US.
        val googlePayConfig =
            if (vendorMap.containsKey(GOOGLE_WALLET_STRIPE)) {
                Log.d(LOG_TAG, "Google wallet found, attempting to load google pay")
                // Requests whose app id is in TEST_APP_IDS use the Google Pay test environment;
                // all others use production.
                val env =
                    if (requestObject.http.headers.appId in TEST_APP_IDS) {
                        PaymentSheet.GooglePayConfiguration.Environment.Test
                    } else {
                        PaymentSheet.GooglePayConfiguration.Environment.Production
                    }
                PaymentSheet.GooglePayConfiguration(
                    environment = env,
                    countryCode = "US",
                    currencyCode = vendorMap[GOOGLE_WALLET_STRIPE]?.product_pricing?.currency,
                    amount = vendorMap[GOOGLE_WALLET_STRIPE]?.product_pricing?.stripe_amount,
                    label = requestObject.product.name
                )
            } else {
                null
            }

        // The full address is collected if either address or ZIP is required; otherwise no address
        // is asked for.
        val walletInfoAddressCollectionMode =
            if (stripeVendor.metadata.address_required ||
                stripeVendor.metadata.zip_required) {
                PaymentSheet.BillingDetailsCollectionConfiguration.AddressCollectionMode.Full
            } else {
                PaymentSheet.BillingDetailsCollectionConfiguration.AddressCollectionMode.Never
            }

        // Name, email and phone are never asked for; the default billing details (the request's
        // user email) are attached to the payment method.
        val billingDetailsConfig =
            PaymentSheet.BillingDetailsCollectionConfiguration(
                attachDefaultsToPaymentMethod = true,
                name = PaymentSheet.BillingDetailsCollectionConfiguration.CollectionMode.Never,
                email = PaymentSheet.BillingDetailsCollectionConfiguration.CollectionMode.Never,
                phone = PaymentSheet.BillingDetailsCollectionConfiguration.CollectionMode.Never,
                address = walletInfoAddressCollectionMode
            )

        // The saved-payment customer setup needs both the customer id and the ephemeral key; if
        // either is missing, customerConfig stays null.
        var customerConfig: PaymentSheet.CustomerConfiguration? = null
        val customerId = stripeVendor.attributes.stripe_customer_id
        val ephemeralKey = stripeVendor.attributes.stripe_ephemeral_key
        if (customerId != null && ephemeralKey != null) {
            customerConfig = PaymentSheet.CustomerConfiguration(customerId, ephemeralKey)
        } else {
            Log.w(LOG_TAG, "Stripe customer attributes not passed. Cannot load customer sheet.")
        }

        // Keep the light colours in dark mode as well
        val colors = PaymentSheet.Colors.defaultLight
        val button = PaymentSheet.PrimaryButton(colorsDark = PaymentSheet.PrimaryButtonColors.defaultLight)

        val appearance =
            PaymentSheet.Appearance(colorsDark = colors, primaryButton = button)

        var paymentSheetConfig =
            requestObject.localizations?.let {
                // The merchant display name comes from the localizations when they provide one,
                // else from the default constant.
                PaymentSheet.Configuration.Builder(it.merchant ?: MELDELIX_NAME)
            } ?:
            PaymentSheet.Configuration.Builder(MELDELIX_NAME)

        // Vertical layout. The order lists card first, then external PayPal, which appears only if
        // added below.
        paymentSheetConfig = paymentSheetConfig.paymentMethodLayout(PaymentSheet.PaymentMethodLayout.Vertical)
            .customer(customerConfig)
            .googlePay(googlePayConfig)
            .allowsDelayedPaymentMethods(true)
            .appearance(appearance)
            .defaultBillingDetails(PaymentSheet.BillingDetails(email = requestObject.user.email))
            .billingDetailsCollectionConfiguration(billingDetailsConfig)
            .paymentMethodOrder(listOf("card", "external_paypal"))

        // Configure PayPal/Braintree if vendor is present
        if (vendorMap.containsKey(BRAINTREE)) {
            // Without a token, PayPal is not offered even when a Braintree vendor exists.
            val braintreeToken = vendorMap[BRAINTREE]?.attributes?.token
            if (braintreeToken != null) {
                paymentSheetConfig = paymentSheetConfig.externalPaymentMethods(
                    listOf("external_paypal")
                )
                
                // Initialize Braintree client
                braintreeClient = BraintreeClient(this, braintreeToken, "${applicationContext.packageName}.braintree")
                
                // Initialize PayPal client
                paypalClient = PayPalClient(this, braintreeClient!!).apply {
                    // Registers this activity as the listener, so in-app tokenization results
                    // reach onPayPalSuccess and onPayPalFailure.
                    setListener(this@StripeBilling)
                }
            }
        }

        val config = paymentSheetConfig.build()

        // The configuration result is delivered to onConfigured.
        paymentSheet.configureWithIntentConfiguration(
            intentConfiguration,
            config,
            ::onConfigured
        )
    }

    /**
     * Builds the PayPal checkout from the Braintree vendor's pricing, using charge_amount as a
     * string. Missing pricing or amount fails the purchase with 20001.
     */
    private fun handleBraintreePayment() {
        val braintreeVendor = vendorMap[BRAINTREE]
        val productPricing = braintreeVendor?.product_pricing ?: run {
            failPurchase(20001, "Could not find braintree product pricing, failing purchase")
            return
        }

        val paypalRequest = PayPalCheckoutRequest(productPricing.charge_amount?.toString() ?: run {
            failPurchase(20001, "Could not find braintree product pricing, failing purchase")
            return
        }, false).apply {
            currencyCode = productPricing.currency
            isAppLinkEnabled = false
            // The typed receipt email is passed to PayPal as the authentication email.
            userAuthenticationEmail = binding.receiptEmailField.editText?.text.toString()
        }

        // Starts PayPal tokenization; the result returns through the listener or through a browser
        // switch handled in onResume.
        paypalClient!!.tokenizePayPalAccount(this, paypalRequest)
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // Stores the new intent so onResume can parse a browser-switch return delivered to the
        // running activity.
        setIntent(newIntent)
    }

    override fun onResume() {
        super.onResume()
        // Runs only when a PayPal client exists; a null parse result means no browser-switch
        // return is pending.
        paypalClient?.let { client ->
            val paypalResult = client.parseBrowserSwitchResult(this, intent)
            paypalResult?.let { result ->
                setLoading(true)
                // Pending requests are cleared before handling. A nonce leads to success;
                // otherwise the error, or a generic exception when both are null, goes to
                // onPayPalFailure.
                client.clearActiveBrowserSwitchRequests(this)
                client.onBrowserSwitchResult(result) { nonce, error ->
                    if (nonce != null) {
                        onPayPalSuccess(nonce)
                    } else {
                        if (error == null) {
                            Log.e(LOG_TAG, "Something went wrong with the browser switch, both nonce and exception are null")
                        }
                        onPayPalFailure(error ?: Exception("Unknown error"))
                    }
                }
            }
        }
    }

    override fun onPayPalSuccess(payPalAccountNonce: PayPalAccountNonce) {
        // The nonce string is stored as the id, which getIntentId reports for Braintree purchases.
        purchaseResult!!.apply {
            vendor = BRAINTREE
            email = binding.receiptEmailField.editText?.text.toString()
            id = payPalAccountNonce.string
        }
        completePurchase()
    }

    override fun onPayPalFailure(error: Exception) {
        // A user cancel is reported as 20000 through cancelPurchase; any other error fails with
        // 20001 and the error's message.
        when (error) {
            is UserCanceledException -> {
                Log.d(LOG_TAG, "User cancelled")
                cancelPurchase()
            }
            is ErrorWithResponse -> {
                Log.e(LOG_TAG,"${error.statusCode}: ${error.errorResponse}\n${error.fieldErrors?.toString()}")
                failPurchase(20001, message = error.message)
            }
            else -> {
                failPurchase(20001, message = error.message)
            }
        }
    }

    /**
     * On success the system bars are shown, and the option list is opened when nothing is
     * preselected; otherwise the preselected option is displayed.
     */
    private fun onConfigured(success: Boolean, error: Throwable?) {
        if (success) {
            val paymentOption = paymentSheet.paymentOption
            toggleSystemBars(true)
            if (paymentOption == null) {
                presentPaymentOptions()
            }
            else {
                onPaymentOptionChanged(paymentOption)
            }
        } else {
            // Failure to configure is not surfaced as a paymentResult.
            // Retry until configuring has failed 5 times.
            Log.e(LOG_TAG, "paymentSheet failed to configure $error")
            // Example: failures 1 to 4 call initPaymentSheet again right away; the fifth logs
            // payment_initiate_error and fails with 20001.
            numRetries += 1
            if (numRetries == 5) {
                Log.e(LOG_TAG, "Failed to configure paymentSheet $numRetries times. Exiting.")
                logToTrack(
                    "count.apk_android_funnel",
                    "1.0.0",
                    "apk_android_funnel",
                    "payment_initiate_error",
                    "",
                    sanitizeProductId(requestObject.product.id),
                    genus = "20001, transaction_error",
                    milestone = requestObject.request.id
                )
                failPurchase(20001, shouldLogToTrack = true)
            } else {
                initPaymentSheet()
            }
        }
    }

    /**
     * Every return from the option list re-enables the controls. A null option ends the checkout
     * as a cancellation.
     */
    private fun onPaymentOptionChanged(paymentOption: PaymentOption?) {
        setLoading(false)
        if (paymentOption == null) {
            cancelPurchase()
        } else {
            // Shows the selected option, the consent field only when its localized text exists,
            // the acknowledgement, and an enabled pay button.
            binding.currentlySelectedCard.setFromStripePaymentOption(paymentOption)
            binding.currentlySelectedCard.visibility = View.VISIBLE
            requestObject.localizations?.pre_purchase_checkbox?.let {
                binding.termsConsentTextField.visibility = View.VISIBLE
            }
            binding.tosPrivacyAcknowledgementTextView.visibility = View.VISIBLE
            binding.payNowButton.visibility = View.VISIBLE
            binding.payNowButton.isEnabled = true
        }
        if (!isContentViewSet) {
            isContentViewSet = true
            // The layout is first shown here, whichever branch ran above.
            setContentView(binding.root)
        }
    }

    private fun isCreditCardOption(option: PaymentOption?): Boolean {
        if (option == null) {
            return false
        }
        // Matches labels such as "····4242": exactly four of the dot characters followed by
        // exactly four digits.
        return Regex("····\\d{4}").matches(option.label)
    }

    /**
     * Example: "····4242" gives "card", "PayPal" gives "PayPal", and null gives "".
     */
    private fun getPaymentMethodName(paymentOption: PaymentOption?): String {
        if (paymentOption == null) {
            return ""
        }

        // Non-card options are reported by their display label
        return when (isCreditCardOption(paymentOption)) {
            true -> PaymentMethod.Type.Card.code
            else -> paymentOption.label
        }
    }

    /**
     * Runs on the IO dispatcher; view changes go through runOnUiThread.
     */
    private suspend fun onCreateIntent(
        paymentMethod: PaymentMethod,
        shouldSavePaymentMethod: Boolean
    ): CreateIntentResult = withContext(Dispatchers.IO) {
        runOnUiThread {
            setLoading(true)
        }
        purchaseResult!!.apply {
            this.id = paymentMethod.id
            // isUsingSavedCard is true when the card's last four digits equal some saved card's
            // cardNumber. shouldSaveCard can be true only for cards.
            this.isUsingSavedCard = paymentMethod.card != null && requestObject.user.savedCards.map { it.cardNumber }.contains(paymentMethod.card!!.last4)
            this.shouldSaveCard = paymentMethod.card != null && shouldSavePaymentMethod
        }

        // Routing: a null type fails. A card with no wallet goes through the blocked check and
        // then the pre-intent path, where the server creates the intent. A card inside a wallet
        // such as Google Pay uses the post-intent path keyed by wallet type. Any other type uses
        // the post-intent path keyed by its type.
        when (val type = paymentMethod.type) {
            null -> return@withContext CreateIntentResult.Failure(Exception("Payment method type is null"))
            PaymentMethod.Type.Card -> {
                when (val walletType = paymentMethod.card?.wallet?.walletType) {
                    null -> {
                        // Blocked cards fail before any server call, with a code chosen from the
                        // card's funding.
                        if (isBlockedMethod(paymentMethod)) {
                                return@withContext CreateIntentResult.Failure(
                                    BlockedPaymentMethodException(
                                    getErrorCodeForBlockedMethod(paymentMethod.card?.funding),
                                    "Blocked payment method: ${paymentMethod.card?.country} ${paymentMethod.card?.funding}"
                                ))
                        }
                    }
                    else -> return@withContext handlePostIntentPayment(walletType.toString())
                }

                return@withContext handlePreIntentPayment(type.toString())
            }
            else -> return@withContext handlePostIntentPayment(type.toString())
        }
    }

    private fun getErrorCodeForBlockedMethod(funding: String?): Int {
        // Null funding gives -1; any other value, including "debit", gives 29024.
        return when (funding) {
            null -> -1
            "debit" -> {
                29024
            }
            else -> {
                29024
            }
        }
    }

    private fun isBlockedMethod(paymentMethod: PaymentMethod): Boolean {
        // Example: an entry with country "US" and a type list containing "PREPAID" blocks a US
        // card whose funding is "prepaid"; a card with the same funding from another country
        // passes. A null list never blocks.
        requestObject.blocked_methods?.forEach {
            // Payment needs to be both in the same country, and in the blocked types for the given country
            if (it.country == paymentMethod.card?.country && it.type.contains(paymentMethod.card?.funding?.uppercase())) {
                return true
            }
        }

        return false
    }

    private suspend fun handlePrePurchaseInfo(email: String?, vendorName: String?) {
        // Mutates the request's init_args in place; vendors becomes a single name, STRIPE when
        // none is given.
        requestObject.init_args.email = email
        requestObject.init_args.vendors = setOf(vendorName ?: STRIPE)

        val json = jsonIgnoreUnknown.encodeToString(requestObject.init_args)
        var idx = 1
        var sleepTime = 1000L

        // Up to 3 PATCH attempts. Success or a non-5xx failure stops at once; a 5xx failure
        // retries after 1000 ms, then 2000 ms, and the third failure stops. The response body is
        // never used; failures are only logged.
        while (idx < 4) {
            val initBillingRequest = Fuel.patch(requestObject.init_http.url)
                .header(requestObject.init_http.headers.toMap())
                .jsonBody(json)
                .timeout(3000)

            val (_, response, flowResult) = initBillingRequest.awaitResponseResult(InitializePurchaseResponse.Deserializer())

            when (flowResult) {
                is Result.Success -> break
                is Result.Failure -> {
                    // Initialize is fire-and-forget. If it doesn't work, there's not a lot we can do.
                    val exception = flowResult.getException() as FuelError
                    Log.e(
                        LOG_TAG, "Initialize (PATCH) request failed with error: ${
                            exception.message
                                ?: "Unknown"
                        }"
                    )
                    if (response.statusCode < 500 || idx >= 3) {
                        break
                    }

                    delay(sleepTime)
                    sleepTime *= 2
                }
            }
            idx += 1
        }
    }

    /**
     * Only payment types in PRE_INTENT_VENDOR_NAME (card maps to STRIPE) continue; anything else
     * fails.
     */
    private suspend fun handlePreIntentPayment(paymentType: String): CreateIntentResult {
        val vendorName =
            PRE_INTENT_VENDOR_NAME[paymentType] ?: return CreateIntentResult.Failure(
                Exception("Unexpected payment method: $paymentType")
            )
        // The email is taken from the field only for the Stripe vendor, otherwise null.
        val userEmail = if (vendorName == STRIPE) binding.receiptEmailField.editText?.text.toString() else null

        // This PATCH finishes or gives up before the purchase POST starts.
        handlePrePurchaseInfo(userEmail, vendorName)

        purchaseResult!!.apply {
            this.email = userEmail
            this.vendor = vendorName
        }
        // The request body is filled from purchaseResult, then serialized once and reused for
        // every retry.
        val purchaseBody = requestObject.http.body
        purchaseBody.fromPurchaseResult(purchaseResult!!)

        val json = jsonIgnoreUnknown.encodeToString(purchaseBody)

        var idx = 1
        var sleepTime = 1000L

        // Same schedule as handlePrePurchaseInfo: 3 attempts with delays of 1000 ms, then 2000 ms,
        // and only server errors are retried.
        while (idx < 4) {
            val initPaymentRequest = Fuel.post(requestObject.http.url)
                .header(requestObject.http.headers.toMap())
                .jsonBody(json)
                .timeout(3000)

            val (_, response, flowResult) = initPaymentRequest.awaitResponseResult(HttpResponse.Deserializer())

            when (flowResult) {
                is Result.Success -> {
                    val data = flowResult.get()
                    // A true status is treated as an already completed purchase: the response is
                    // stored, and the PurchaseAlreadyCompletedException makes onPaymentResult log
                    // success and report 20002.
                    if (data.status) {
                        purchaseResult!!.apply {
                            httpStatusCode = response.statusCode
                            httpResponseBody = data
                        }
                        return CreateIntentResult.Failure(PurchaseAlreadyCompletedException())
                    }

                    // Only a 202 carrying both a client secret and an intent id succeeds. The
                    // secret goes back to Stripe for confirmation, and the intent id is kept for
                    // tracking. Any other status fails.
                    if (response.statusCode == 202) {
                        val clientSecret = data.payment_intent_client_secret
                        val intentId = data.payment_intent_id
                        if (clientSecret == null || intentId == null) {
                            return CreateIntentResult.Failure(
                                Exception("Response status was 202 but no client secret or intent id attached.")
                            )
                        }

                        purchaseResult!!.apply {
                            this.intentId = intentId
                        }

                        return CreateIntentResult.Success(clientSecret)
                    } else {
                        return CreateIntentResult.Failure(
                            Exception("Unexpected response status code ${response.statusCode}")
                        )
                    }
                }
                is Result.Failure -> {
                    val exception = flowResult.getException() as FuelError
                    Log.e(LOG_TAG, "Request failed with error: ${exception.message}")
                    // The response body becomes the exception message; parseServiceException later
                    // reads it for service errors.
                    val errMsg = String(response.data)
                    // Server errors are retried until the third attempt, then classified.
                    if (response.isServerError) {
                        if (idx < 3) {
                            delay(sleepTime)
                            sleepTime *= 2
                            idx += 1
                            continue
                        }

                        // An Error-Category header containing exactly
                        // "InAppPurchase.serviceException" gives a service exception; otherwise a
                        // network exception. Non-server errors below are classified the same way
                        // but without retry.
                        return if (response.headers["Error-Category"].contains(
                                "InAppPurchase.serviceException"
                            )
                        ) {
                            CreateIntentResult.Failure(IapServiceException(errMsg))
                        } else {
                            CreateIntentResult.Failure(PurchaseNetworkException(errMsg))
                        }
                    }

                    return if (response.headers["Error-Category"].contains(
                            "InAppPurchase.serviceException"
                        )
                    ) {
                        CreateIntentResult.Failure(IapServiceException(errMsg))
                    } else {
                        CreateIntentResult.Failure(PurchaseNetworkException(errMsg))
                    }
                }
            }
            idx += 1
        }

        return CreateIntentResult.Failure(Exception(""))
    }

    /**
     * Uses a client secret already attached to the mapped vendor, with no network call; the secret
     * itself is stored as intentId.
     */
    private fun handlePostIntentPayment(paymentType: String): CreateIntentResult {
        val vendorName =
            POST_INTENT_VENDOR_NAME_MAP[paymentType] ?: return CreateIntentResult.Failure(
                Exception("Unexpected post-intent type: $paymentType")
            )

        // Example: an Alipay method maps to "ALIPAY_STRIPE"; if that vendor has no
        // payment_intent_client_secret, confirmation fails with "No intent secret provided".
        vendorMap[vendorName]?.attributes?.payment_intent_client_secret?.let { intentSecret ->
            purchaseResult!!.apply {
                email = binding.receiptEmailField.editText?.text.toString()
                intentId = intentSecret
                vendor = vendorName
            }

            return CreateIntentResult.Success(intentSecret)
        }

        return CreateIntentResult.Failure(Exception("No intent secret provided"))
    }

    /**
     * Result mapping: Canceled goes to cancelPurchase (20000). Already completed logs success and
     * reports 20002 without an error event. Library connection or server network errors give
     * 20003. Service errors use the code and message parsed from the body. Blocked methods use
     * their own code. Anything else gives 20001. Completed goes to completePurchase.
     */
    private fun onPaymentResult(paymentSheetResult: PaymentSheetResult) {
        when (paymentSheetResult) {
            is PaymentSheetResult.Canceled -> {
                Log.d(LOG_TAG, "Purchase has been cancelled by user.")
                cancelPurchase()
            }
            is PaymentSheetResult.Failed -> {
                when (val error = paymentSheetResult.error) {
                    is PurchaseAlreadyCompletedException -> {
                        Log.d(LOG_TAG, "Purchase already completed. Returning.")
                        logSuccessfulPurchase()
                        failPurchase(
                            20002,
                            shouldLogToTrack = false
                        )
                    }
                    is APIConnectionException, is PurchaseNetworkException -> {
                        Log.e(LOG_TAG, "Network error: $error")
                        failPurchase(
                            20003,
                            message = error.message,
                            shouldLogToTrack = true
                        )
                    }
                    is IapServiceException -> {
                        Log.e(LOG_TAG, "IAP service error: $error")

                        // Unparsable bodies fall back to a default ServiceExceptionBody, so this
                        // destructuring always gets a code and a message.
                        val (errorCode, errorMessage) = parseServiceException(error)

                        failPurchase(
                            errorCode, errorMessage,
                            shouldLogToTrack = true
                        )
                    }
                    is BlockedPaymentMethodException -> {
                        Log.e(LOG_TAG, "Blocked method error:$error")
                        failPurchase(
                            error.errorCode,
                            message = error.message,
                            shouldLogToTrack = true
                        )
                    }
                    else -> {
                        Log.e(LOG_TAG, "Purchase error: $error")
                        failPurchase(
                            20001,
                            message = error.message,
                            shouldLogToTrack = true
                        )
                    }
                }
            }
            is PaymentSheetResult.Completed -> {
                completePurchase()
            }
        }
    }

    private fun parseServiceException(exception: Throwable): ServiceExceptionBody {
        // The message must be a JSON array whose first element is an object. Text that is not
        // JSON, an empty array, or a non-object first element leads to the default body.
        val exceptionMessage = exception.message ?: ""
        return try {
            // The message is expected to be a JSON array whose first element is the error object.
            // Stripe errors are reported as a generic purchase error; anything that cannot be
            // parsed falls back to a default body.
            val messageObject = jsonIgnoreUnknown.decodeFromString<JsonArray>(exceptionMessage)[0]

            // Example: a message like [{"stripe":{...}}] gives 20001 with the full message; any
            // other first object is decoded directly into ServiceExceptionBody.
            if (messageObject.jsonObject.containsKey("stripe")) {
                ServiceExceptionBody(20001, exceptionMessage)
            } else {
                jsonIgnoreUnknown.decodeFromJsonElement<ServiceExceptionBody>(messageObject)
            }
        } catch (e: Exception) {
            ServiceExceptionBody()
        }
    }

    private fun logSuccessfulPurchase() {
        // family carries the intent id and genus the selected payment method name, as in the other
        // funnel events.
        logToTrack(
            "count.apk_android_funnel",
            "1.0.0",
            "apk_android_funnel",
            "payment_success",
            "view",
            sanitizeProductId(requestObject.product.id),
            family = getIntentId(),
            genus = getPaymentMethodName(paymentSheet.paymentOption),
            milestone = requestObject.request.id
        )
    }

    private fun completePurchase() {
        logSuccessfulPurchase()

        // The result map is sent before finish, so the game receives ids, vendor and email
        // collected so far.
        UnityHelper.UnitySendSuccessMessage(
            gameObjectName,
            billingUtils.OnIAPPurchaseCallback,
            getPurchaseResultMapIfInitialized()
        )

        finish()
    }

    /**
     * Internal, so other classes in the module can call it. Always reports code 20000 with the
     * current result map.
     */
    internal fun cancelPurchase() {
        logToTrack(
            "count.apk_android_funnel",
            "1.0.0",
            "apk_android_funnel",
            "payment_purchase_abandoned",
            "click",
            sanitizeProductId(requestObject.product.id),
            family = getIntentId(),
            genus = getPaymentMethodName(paymentSheet.paymentOption),
            milestone = requestObject.request.id
        )
        UnityHelper.UnitySendErrorMessage(
            gameObjectName,
            billingUtils.OnIAPPurchaseCallback,
            20000,
            getPurchaseResultMapIfInitialized()
        )
        finish()
    }

    /**
     * Defaults are an empty message with tracking on. genus joins reason and message, for example
     * "20003, timeout", and a null message becomes "undefined".
     */
    private fun failPurchase(
        reason: Int,
        message: String? = "",
        shouldLogToTrack: Boolean = true
    ) {
        if (shouldLogToTrack) {
            logToTrack(
                "count.apk_android_funnel",
                "1.0.0",
                "apk_android_funnel",
                "payment_purchase_error",
                "",
                sanitizeProductId(requestObject.product.id),
                family = getIntentId(),
                genus = "$reason, ${message ?: "undefined"}",
                milestone = requestObject.request.id
            )
        }

        UnityHelper.UnitySendErrorMessage(
            gameObjectName,
            billingUtils.OnIAPPurchaseCallback,
            reason,
            message,
            getPurchaseResultMapIfInitialized()
        )
        finish()
    }

    private fun getIntentId(): String {
        // Braintree purchases report the PayPal nonce. Others use intentId, then the server's
        // payment_intent_id, then the transaction identifier, else "".
        val currPurchaseResult = purchaseResult ?: return ""
        if (currPurchaseResult.vendor == BRAINTREE) {
            return currPurchaseResult.id ?: ""
        }
        return currPurchaseResult.intentId ?:
            currPurchaseResult.httpResponseBody?.payment_intent_id ?:
            currPurchaseResult.httpResponseBody?.transaction?.transaction_identifier ?: ""
    }

    private fun sanitizeProductId(productId: String?): String {
        // Reverse the dot-separated parts and truncate so the value fits the tracking field.
        if (productId == null) {
            return ""
        }
        // Example: "com.game.coins_100" becomes "coins_100.game.com"; the result is then cut to
        // the first 45 characters.
        return productId.split(".").reversed().joinToString(".").take(TRACK_MAX_LENGTH)
    }

    private fun logToTrack(
        eventName: String,
        eventVersion: String,
        counter: String,
        kingdom: String,
        phylum: String,
        clazz: String,
        family: String? = null,
        genus: String? = null,
        milestone: String? = null
    ) {

        // A fresh random id for each batch; every call sends one batch holding exactly one event.
        val serialId = UUID.randomUUID().toString()
        // The event name is joined with its version, for example "count.apk_android_funnel.1.0.0".
        // Null family, genus or milestone become JSON null values.
        val event = mapOf(
            "ztrackEvent" to JsonPrimitive("$eventName.$eventVersion"),
            "counter" to JsonPrimitive(counter),
            "kingdom" to JsonPrimitive(kingdom),
            "phylum" to JsonPrimitive(phylum),
            "class" to JsonPrimitive(clazz),
            "family" to JsonPrimitive(family),
            "genus" to JsonPrimitive(genus),
            "milestone" to JsonPrimitive(milestone),
        )

        val trackEvents = listOf(
            JsonObject(event)
        )
        val trackBatch = listOf(
            TrackBatch(serialId, trackEvents)
        )

        // The batch is tagged with client_id from the purchase request body.
        val trackRequest = TrackRequest(
            trackBatch,
            requestObject.http.body.client_id
        )

        // If encoding fails the event is dropped and only logged.
        val json = try {
            jsonIgnoreUnknown.encodeToString(trackRequest)
        } catch (e: Exception) {
            Log.e(LOG_TAG, e.message ?: "Could not parse track request")
            return
        }

        // Fire-and-forget in a new IO scope that is not tied to the activity, so the post can
        // outlive finish; its response is ignored.
        CoroutineScope(Dispatchers.IO).launch {
            Fuel.post(trackingUrl)
                .header(requestObject.http.headers.toMap())
                .jsonBody(json)
                .timeout(3000)
                .awaitResponseResult(TrackResponse.Deserializer())
        }
    }
}
