// Stand-in for Xsolla's mobile SDK (com.xsolla.android.mobile): the billing client and its
// listeners, parameters, results, product details and purchases, as the plug-in uses them.
// Product details come from the catalogue the stand-in is given (StandInStore.loadCatalogue), per
// project. A purchase answers UNPAID: the buyer does not complete the payment, so the listener
// hears USER_CANCELED. Only test code may set StandInStore.paid to have a purchase completed.
package com.xsolla.android.mobile

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.UUID
import org.json.JSONArray

/**
 * Every answer here is worked out in process from StandInStore's maps, keyed by the config's
 * project id: nothing goes to Xsolla's servers, and launchBillingFlow shows no payment screen.
 * Owned purchases live only in memory, so they are gone when the process ends. startConnection
 * sets a connected flag that endConnection clears, and the query, launch and consume calls all
 * check it first. Every listener hears its result through a post to the main looper, not from
 * inside the call.
 */
class BillingResult internal constructor(val responseCode: Int, val debugMessage: String) {
    val isSuccessful: Boolean get() = responseCode == OK

    override fun toString() = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"

    internal companion object {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ITEM_NOT_OWNED = 8
    }
}

class Purchase internal constructor(
    val orderId: String,
    val products: List<String>,
    val externalTransactionId: String?,
    val developerPayload: String?,
    val purchaseToken: String
) {
    override fun toString() = "Purchase(orderId=$orderId, products=$products)"
}

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val title: String,
    val description: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?
) {
    class OneTimePurchaseOfferDetails internal constructor(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String
    )
}

interface BillingClientStateListener {
    fun onBillingServiceDisconnected()

    fun onBillingSetupFinished(billingResult: BillingResult)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList = emptyList<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val obfuscatedAccountId: String?,
    val externalTransactionId: String?,
    val developerPayload: String?,
    val productDetailsParamsList: List<ProductDetailsParams>
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var obfuscatedAccountId: String? = null
        private var externalTransactionId: String? = null
        private var developerPayload: String? = null
        private var productDetailsParamsList = emptyList<ProductDetailsParams>()
        fun setObfuscatedAccountId(id: String) = apply { obfuscatedAccountId = id }
        fun setExternalTransactionId(id: String) = apply { externalTransactionId = id }
        fun setDeveloperPayload(payload: String?) = apply { developerPayload = payload }
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
        fun build() = BillingFlowParams(obfuscatedAccountId, externalTransactionId, developerPayload, productDetailsParamsList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** The stand-in's store: the catalogue per project, and what each project's buyer owns. */
object StandInStore {
    /** Test switch: a launched purchase is completed instead of left unpaid. */
    @JvmField
    var paid = false

    internal val catalogue = HashMap<Int, List<ProductDetails>>()
    internal val owned = HashMap<Int, MutableList<Purchase>>()

    /**
     * Gives the catalogue of a project: a JSON array of
     * {productId, type ("inapp" unless given), title, description, price, currency}, price in
     * major units (e.g. "0.99").
     */
    @JvmStatic
    fun loadCatalogue(projectId: Int, productsJson: String) {
        val array = JSONArray(productsJson)
        catalogue[projectId] = (0 until array.length()).map { i ->
            val p = array.getJSONObject(i)
            val type = p.optString("type", "inapp")
            val offer = if (type == "inapp") {
                val price = BigDecimal(p.getString("price"))
                val currency = Currency.getInstance(p.getString("currency"))
                val format = NumberFormat.getCurrencyInstance(Locale.US).apply { this.currency = currency }
                ProductDetails.OneTimePurchaseOfferDetails(
                    format.format(price), price.movePointRight(6).toLong(), currency.currencyCode
                )
            } else {
                null
            }
            ProductDetails(p.getString("productId"), type, p.getString("title"), p.optString("description"), offer)
        }
    }
}

class BillingClient private constructor(
    private val config: Config,
    private val listener: PurchasesUpdatedListener
) {
    private val main = Handler(Looper.getMainLooper())
    private var connected = false
    private val auth = config.integration.authentication
    private val projectId get() = auth.projectId!!.value

    class Builder internal constructor(private val activity: Activity?) {
        private var config: Config? = null
        private var listener: PurchasesUpdatedListener? = null
        fun setConfig(config: Config) = apply { this.config = config }
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build(): BillingClient {
            requireNotNull(activity) { "An activity is required" }
            return BillingClient(
                requireNotNull(config) { "A config is required" },
                requireNotNull(listener) { "A PurchasesUpdatedListener is required" }
            )
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(activity: Activity?) = Builder(activity)
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        val result = when {
            auth.projectId == null -> BillingResult(BillingResult.DEVELOPER_ERROR, "Invalid project id")
            auth.jwt == null -> BillingResult(BillingResult.DEVELOPER_ERROR, "Invalid JWT")
            else -> BillingResult(BillingResult.OK, "")
        }
        connected = result.isSuccessful
        main.post { stateListener.onBillingSetupFinished(result) }
    }

    fun endConnection() {
        connected = false
    }

    private fun disconnected() = BillingResult(BillingResult.SERVICE_DISCONNECTED, "Billing client is not connected")

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) {
        if (!connected) {
            main.post { responseListener.onProductDetailsResponse(disconnected(), null) }
            return
        }
        val known = StandInStore.catalogue[projectId].orEmpty()
        val found = mutableListOf<ProductDetails>()
        val missing = mutableListOf<String>()
        for (wanted in params.productList) {
            val product = known.firstOrNull { it.productId == wanted.productId && it.productType == wanted.productType }
            if (product != null) found.add(product) else missing.add(wanted.productId)
        }
        val result = if (missing.isNotEmpty() && !config.common.skipNonExistentProductsOnQuery) {
            BillingResult(BillingResult.ITEM_UNAVAILABLE, "Unknown products: $missing")
        } else {
            BillingResult(BillingResult.OK, "")
        }
        main.post { responseListener.onProductDetailsResponse(result, if (result.isSuccessful) found else null) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return disconnected()
        val product = params.productDetailsParamsList.firstOrNull()?.productDetails
            ?: return BillingResult(BillingResult.DEVELOPER_ERROR, "No product to buy")
        main.post {
            if (StandInStore.paid) {
                val purchase = Purchase(
                    UUID.randomUUID().toString(), listOf(product.productId), params.externalTransactionId,
                    params.developerPayload, UUID.randomUUID().toString()
                )
                StandInStore.owned.getOrPut(projectId) { mutableListOf() }.add(purchase)
                listener.onPurchasesUpdated(BillingResult(BillingResult.OK, ""), listOf(purchase))
            } else {
                listener.onPurchasesUpdated(
                    BillingResult(BillingResult.USER_CANCELED, "Payment not completed for sku=${product.productId}"), null
                )
            }
        }
        return BillingResult(BillingResult.OK, "")
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, responseListener: PurchasesResponseListener) {
        if (!connected) {
            main.post { responseListener.onQueryPurchasesResponse(disconnected(), null) }
            return
        }
        val purchases = StandInStore.owned[projectId].orEmpty().filter { owned ->
            StandInStore.catalogue[projectId].orEmpty().any { it.productId == owned.products[0] && it.productType == params.productType }
        }
        main.post { responseListener.onQueryPurchasesResponse(BillingResult(BillingResult.OK, ""), purchases) }
    }

    fun consumeAsync(params: ConsumeParams, responseListener: ConsumeResponseListener) {
        val result = when {
            !connected -> disconnected()
            StandInStore.owned[projectId]?.removeAll { it.purchaseToken == params.purchaseToken } == true ->
                BillingResult(BillingResult.OK, "")
            else -> BillingResult(BillingResult.ITEM_NOT_OWNED, "Not owned: ${params.purchaseToken}")
        }
        main.post { responseListener.onConsumeResponse(result, params.purchaseToken) }
    }
}
