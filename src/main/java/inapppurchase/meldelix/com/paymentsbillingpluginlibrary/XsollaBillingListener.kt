/*
 * Forwards purchase-update results from the Xsolla mobile billing library to a Unity game object,
 * always on the callback name held by BillingUtils. On success, each purchase becomes a success
 * message with order id, first product, external transaction id and developer payload. On failure,
 * each purchase present becomes an error message with those same fields. With no purchases, one
 * error is sent, carrying a product id only when one can be parsed from the debug message.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import android.util.Log
import com.xsolla.android.mobile.BillingResult
import com.xsolla.android.mobile.Purchase
import com.xsolla.android.mobile.PurchasesUpdatedListener

internal class XsollaBillingListener(
    private val gameObjectName: String,
    private val billingUtils: BillingUtils
) : PurchasesUpdatedListener {
    companion object {
        private const val LOG_TAG = "XsollaBillingListener"
    }

    /**
     * On success a null purchase list sends nothing, since the null-safe forEach skips it.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchaseList: List<Purchase>?) {
        Log.d(LOG_TAG, "onPurchasesUpdated(): $billingResult, ${purchaseList ?: emptyList()}")
        if (billingResult.isSuccessful) {
            purchaseList?.forEach { purchase ->
                val responseData = hashMapOf<String, Any?>(
                    "order_id" to purchase.orderId,
                    "product_id" to purchase.products.firstOrNull(),
                    "request_id" to purchase.externalTransactionId,
                    "developer_payload" to purchase.developerPayload,
                )
                // One message per purchase; product_id takes only the first product, or null when
                // the product list is empty.
                UnityHelper.UnitySendSuccessMessage(gameObjectName, billingUtils.OnIAPPurchaseCallback, responseData)
            }
        } else {
            // Without purchases there is nothing to report item by item, so a single error message
            // stands for the whole failure.
            if (purchaseList.isNullOrEmpty()) {
                val responseData = hashMapOf<String, Any>()
                // Example: a debug message containing "sku=gold_pack" yields product_id
                // "gold_pack"; no match or two matches leave the map empty.
                tryGetSkuFromError(billingResult.debugMessage)?.let {
                    responseData["product_id"] = it
                }
                UnityHelper.UnitySendErrorMessage(
                    gameObjectName,
                    billingUtils.OnIAPPurchaseCallback,
                    billingResult.responseCode,
                    billingResult.debugMessage,
                    responseData
                )
            } else {
                purchaseList.forEach { purchase ->
                    val responseData = hashMapOf<String, Any?>(
                        "order_id" to purchase.orderId,
                        "product_id" to purchase.products.firstOrNull(),
                        "request_id" to purchase.externalTransactionId,
                        "developer_payload" to purchase.developerPayload,
                    )
                    UnityHelper.UnitySendErrorMessage(
                        gameObjectName,
                        billingUtils.OnIAPPurchaseCallback,
                        billingResult.responseCode,
                        billingResult.debugMessage,
                        responseData
                    )
                }
            }
        }
    }

    private fun tryGetSkuFromError(billingErrorMessage: String): String? {
        // The value part may be empty, so a bare "sku=" matches and yields an empty product id.
        val pattern = "sku=[a-zA-Z0-9._]*".toRegex()
        val matches = pattern.findAll(billingErrorMessage)
        // Only an unambiguous single match is used; the "sku=" prefix is stripped
        if (matches.count() == 1)
            return matches.firstOrNull()?.value?.drop(4)
        return null
    }
}
