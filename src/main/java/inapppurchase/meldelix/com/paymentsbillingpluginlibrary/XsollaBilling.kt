/*
 * Connects a Unity game to the Xsolla mobile billing client and reports every outcome back to one
 * Unity game object through UnityHelper, using callback method names held by BillingUtils.
 * initialize must run first: setUpState decodes the request and builds the listener, then the
 * client is configured, built and connected. fetchProducts, purchase, clearDeviceQueue and
 * endConnection all use billingClient, and purchase also reads requestObject, so they rely on that
 * earlier setup. A purchase first queries the product, then launches the billing flow with a
 * Base64 JSON payload built from the request fields and the caller's metadata.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import android.content.Intent
import android.util.Base64
import android.util.Log
import com.unity3d.player.UnityPlayer
import com.xsolla.android.mobile.BillingClient
import com.xsolla.android.mobile.BillingClientStateListener
import com.xsolla.android.mobile.BillingFlowParams
import com.xsolla.android.mobile.BillingResult
import com.xsolla.android.mobile.Config
import com.xsolla.android.mobile.ConfigWithoutIntegration
import com.xsolla.android.mobile.ConsumeParams
import com.xsolla.android.mobile.JWT
import com.xsolla.android.mobile.LogLevel
import com.xsolla.android.mobile.ProductDetailsResponseListener
import com.xsolla.android.mobile.ProjectId
import com.xsolla.android.mobile.QueryProductDetailsParams
import com.xsolla.android.mobile.QueryPurchasesParams
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.text.Charsets

/**
 * gameObjectName is the Unity receiver for every callback message; callbacks is the raw string
 * that BillingUtils splits into callback method names.
 */
class XsollaBilling(private val gameObjectName: String, private val callbacks: String) {

    companion object {
        const val LOG_TAG = "XsollaBilling"
        /**
         * When the request's t2_app_id is in this list, initialize turns on debug output,
         * error-level logging and sandbox mode.
         */
        private val TEST_APP_IDS = listOf(
            5004410,
            5005236
        )
    }

    /**
     * These three are set together by setUpState, and billingClient is set later by initialize.
     */
    private lateinit var listener: XsollaBillingListener
    private lateinit var requestObject: XsollaRequest
    private lateinit var billingUtils: BillingUtils

    private lateinit var billingClient: BillingClient

    /**
     * BillingUtils is built before the gameObjectName check and before decoding, so a decoding
     * failure can already name the initialization callback. If the callbacks string is rejected,
     * no BillingUtils exists and nothing can be sent to Unity; the caller only logs.
     */
    private fun setUpState(xsollaRequestString: String) {
        // Six separators give at least seven segments, so "a|b|c|d|e|f|g" passes and "a|b|c|d|e|f"
        // throws.
        if (callbacks.count { it == '|' } < 6) {
            throw Exception("Could not set up callbacks, invalid string")
        }

        billingUtils = BillingUtils(callbacks)

        if (gameObjectName.isEmpty()) {
            throw Exception("Could not set up callbacks, gameObjectName is empty")
        }

        listener = XsollaBillingListener(gameObjectName, billingUtils)

        // Unknown JSON keys are ignored, but a malformed or incomplete request sends code -1 to
        // the initialization callback. The error is then rethrown so initialize stops before
        // building a client.
        requestObject = try {
            jsonIgnoreUnknown.decodeFromString<XsollaRequest>(xsollaRequestString)
        } catch (e: Exception) {
            UnityHelper.UnitySendErrorMessage(
                gameObjectName,
                billingUtils.OnIAPInitializationCallback,
                -1,
                e.message ?: "Could not decode request JSON. Error unknown"
            )
            throw Exception(e)
        }
    }

    fun initialize(xsollaRequestString: String) {
        Log.d(LOG_TAG, "Initializing: $gameObjectName, $callbacks, $xsollaRequestString")

        // A client from an earlier initialize call already exists, and Unity gets a success
        // message with an empty map.
        if (this::billingClient.isInitialized) {
            Log.w(LOG_TAG, "Billing is already initialized")
            UnityHelper.UnitySendSuccessMessage(
                gameObjectName,
                billingUtils.OnIAPInitializationCallback,
                HashMap<String, Any>()
            )
        }

        // Failures are only logged here. A decoding failure was already reported to Unity inside
        // setUpState.
        try {
            setUpState(xsollaRequestString)
        } catch (e: Exception) {
            Log.e(LOG_TAG, e.message ?: "Could not initialize XsollaBilling")
            return
        }

        // Queries skip unknown product IDs instead of failing, authentication may be deferred, and
        // neither a locale override nor the device locale is used.
        var commonConfig = ConfigWithoutIntegration.Common.getDefault()
            .withSkipNonExistentProductsOnQuery(true)
            .withDeferredAuthenticationEnabled(true)
            .withLocaleOverride(null)
            .withFallbackToDeviceLocale(false)
        // Test apps run against the sandbox with debug output
        if (requestObject.t2_app_id in TEST_APP_IDS) {
            commonConfig = commonConfig.withDebugEnabled(true)
                .withLogLevel(LogLevel.ERROR)
                .withSandboxEnabled(true)
        }
        // The parse results' right values become the project ID and JWT for Xsolla authentication.
        val configUser = Config.Integration.Xsolla.Authentication.forJWT(
            ProjectId.parse(requestObject.project_id).right,
            JWT.parse(requestObject.user_token).right
        )
        val configIntegration = Config.Integration.forXsolla(configUser)
        // The payment UI is shown without a close button.
        val paymentsConfig = ConfigWithoutIntegration.Payments.getDefault().withCloseButton(
            ConfigWithoutIntegration.Payments.CloseButton.hide()
        )

        val config = Config(commonConfig, configIntegration, paymentsConfig, ConfigWithoutIntegration.Analytics.getDefault())

        // If building fails, Unity gets code -1 and the method returns with billingClient still
        // unset.
        billingClient = try {
            BillingClient.newBuilder(UnityPlayer.currentActivity)
                .setConfig(config)
                .setListener(listener)
                .build()
        } catch (e: Exception) {
            val message = e.message ?: "Could not create billing client"
            Log.e(LOG_TAG, message)
            UnityHelper.UnitySendErrorMessage(
                gameObjectName,
                billingUtils.OnIAPInitializationCallback,
                -1,
                message
            )
            return
        }

        // The connection result arrives later. Success reaches Unity with a null payload, and a
        // failure carries the client's response code and debug message. A disconnect is only
        // logged and nothing here reconnects.
        billingClient.startConnection(object: BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Log.e(LOG_TAG, "Billing client disconnected")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (!billingResult.isSuccessful) {
                    Log.e(LOG_TAG, "Failed to connect billing client")
                    UnityHelper.UnitySendErrorMessage(
                        gameObjectName,
                        billingUtils.OnIAPInitializationCallback,
                        billingResult.responseCode,
                        billingResult.debugMessage
                    )
                } else {
                    UnityHelper.UnitySendSuccessMessage(
                        gameObjectName,
                        billingUtils.OnIAPInitializationCallback,
                        null
                    )
                }
            }
        })
    }

    /**
     * Needs a client built by initialize.
     */
    fun endConnection() {
        billingClient.endConnection()
    }

    /**
     * Queries owned in-app purchases and consumes each one. An unsuccessful query is only logged,
     * and any list it still returns is consumed anyway.
     */
    fun clearDeviceQueue() {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType("inapp")
            .build()

        billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchaseList ->
            Log.d(LOG_TAG, "QueryPurchaseAsync: $billingResult, $purchaseList")
            if (!billingResult.isSuccessful) {
                Log.w(LOG_TAG, "Could not clear device queue: ${billingResult.debugMessage}")
            }

            if (!purchaseList.isNullOrEmpty()) {
                for (purchase in purchaseList) {
                    consume(purchase.purchaseToken)
                }
            }
        }
    }

    /**
     * productsJson must be a JSON array of strings, for example ["coins_100","gems_5"]. Anything
     * else goes to the products callback as a native exception.
     */
    fun fetchProducts(productsJson: String) {
        Log.d(LOG_TAG, "FetchProducts: $productsJson")

        val productList = try {
            jsonIgnoreUnknown.decodeFromString<List<String>>(productsJson)
        } catch (e: Exception) {
            Log.e(LOG_TAG, e.message ?: "Could not parse products")
            UnityHelper.UnitySendNativeException(
                gameObjectName,
                billingUtils.OnIAPGetProductsCallback,
                e
            )
            return
        }

        fetchProductsInternal(productList) { billingResult, products ->
            if (!billingResult.isSuccessful) {
                UnityHelper.UnitySendErrorMessage(
                    gameObjectName,
                    billingUtils.OnIAPGetProductsCallback,
                    billingResult.responseCode,
                    billingResult.debugMessage
                )
                return@fetchProductsInternal
            }

            // Products without one-time offer details are left out. A null product list gives an
            // empty "products" array.
            val productDetailsList = mutableListOf<MutableMap<String, Any>>()
            products?.forEach { product ->
                product.oneTimePurchaseOfferDetails?.let { productDetails ->
                    productDetailsList.add(HashMap<String, Any>().apply {
                        put("productId", product.productId)
                        put("type", product.productType)
                        put("title", product.title)
                        put("description", product.description)
                        put("price", productDetails.formattedPrice)
                        // Micros are millionths of the currency unit, so a price of 1.99 arrives
                        // as 1990000.
                        put("price_amount_micros", productDetails.priceAmountMicros)
                        put("price_currency_code", productDetails.priceCurrencyCode)
                    })
                }
            }

            UnityHelper.UnitySendSuccessMessage(
                gameObjectName,
                billingUtils.OnIAPGetProductsCallback,
                mutableMapOf<String, Any>("products" to productDetailsList)
            )
        }
    }

    /**
     * All IDs go into a single query as in-app products, and the listener receives the result and
     * the product details.
     */
    private fun fetchProductsInternal(
        productList: List<String>,
        listener: ProductDetailsResponseListener
    ) {
        val products = productList.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductType("inapp")
                .setProductId(it)
                .build()
        }
        val productParams = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()
        billingClient.queryProductDetailsAsync(productParams, listener)
    }

    fun purchase(productId: String, requestId: String, developerPayload: String) {
        // Every error sent to the purchase callback echoes this map, so Unity can match it to the
        // request.
        val callbackString = hashMapOf<String?, Any>(
            "product_id" to productId,
            "request_id" to requestId
        )

        // A null result means the payload could not be encoded. The map then has no
        // developer_payload, and null goes to setDeveloperPayload.
        val developerPayloadNew = getCustomAttributes(requestId, productId, developerPayload)?.also {
            callbackString["developer_payload"] = it
        }

        fetchProductsInternal(listOf(productId)) { billingResult, products ->
            if (!billingResult.isSuccessful || products.isNullOrEmpty()) {
                UnityHelper.UnitySendErrorMessage(
                    gameObjectName,
                    billingUtils.OnIAPPurchaseCallback,
                    billingResult.responseCode,
                    billingResult.debugMessage,
                    callbackString
                )
                return@fetchProductsInternal
            }

            val currentActivity = UnityPlayer.currentActivity
            // Replacing the intent drops whatever the activity's current intent carried before the
            // flow is launched.
            currentActivity.intent = Intent()

            // requestId serves as both the account ID and the external transaction ID, and only
            // the first queried product is bought.
            val result = billingClient.launchBillingFlow(
                currentActivity,
                BillingFlowParams.newBuilder()
                    .setObfuscatedAccountId(requestId)
                    .setExternalTransactionId(requestId)
                    .setDeveloperPayload(developerPayloadNew)
                    .setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams
                                .newBuilder()
                                .setProductDetails(products[0])
                                .build()
                        )
                    ).build()
            )

            // Only a failed launch is reported from here. A successful launch sends nothing to
            // Unity at this point.
            if (!result.isSuccessful) {
                Log.e(LOG_TAG, "Error: ${result.responseCode}, ${result.debugMessage}")
                UnityHelper.UnitySendErrorMessage(
                    gameObjectName,
                    billingUtils.OnIAPPurchaseCallback,
                    result.responseCode,
                    result.debugMessage,
                    callbackString
                )
            }
        }
    }

    /**
     * Fixed keys are filled first and caller metadata only adds keys that are not already there.
     * For example, metadata {"sku":"x","level":3} keeps sku as productId and adds level. Metadata
     * that is not a JSON object adds nothing.
     */
    private fun getCustomAttributes(requestId: String, productId: String, metadata: String): String? {
        val resultDeveloperPayload = mutableMapOf<String, JsonElement?>(
            "request_id" to JsonPrimitive(requestId),
            "sku" to JsonPrimitive(productId),
            "store" to JsonPrimitive("direct_pay_android"),
            "client_id" to JsonPrimitive(requestObject.client_id),
            "t2_app_id" to JsonPrimitive(requestObject.t2_app_id),
            "t2_finance_sku" to JsonPrimitive(requestObject.t2_finance_sku),
            "t2_storefront" to JsonPrimitive(requestObject.t2_storefront)
        )

        val customerDefinedMetaData = try {
            jsonIgnoreUnknown.decodeFromString<JsonObject>(metadata)
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Couldn't parse customer metadata")
            JsonObject(emptyMap())
        }
        for (entry in customerDefinedMetaData.keys) {
            if (!resultDeveloperPayload.containsKey(entry)) {
                resultDeveloperPayload[entry] = customerDefinedMetaData[entry]
            } else {
                Log.w(LOG_TAG, "Duplicate entry $entry, ignoring customer defined version")
            }
        }

        val developerPayloadBase64 = try {
            val developerPayloadJson = jsonIgnoreUnknown.encodeToString(
                MapSerializer(String.serializer(), JsonElement.serializer().nullable),
                resultDeveloperPayload
            )

            // NO_WRAP keeps the Base64 output on one line with no line breaks.
            Base64.encode(developerPayloadJson.toByteArray(), Base64.NO_WRAP).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(LOG_TAG, e.message ?: "")
            return null
        }

        return developerPayloadBase64
    }

    /**
     * The consume result is only logged and never reported to Unity.
     */
    private fun consume(purchaseToken: String) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        billingClient.consumeAsync(consumeParams) { billingResult, outToken ->
            Log.d(LOG_TAG, "Consume result: $billingResult, $outToken")
        }
    }
}
