/*
 * Builds a serializable request body: the constructor fields are fixed, and the purchase fields
 * below stay null or false until fromPurchaseResult copies them in.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class HttpBody(
    val client_id: Int,
    val device: DeviceInfo,
    val game_sku: String? = null
) {
    /**
     * These fields are declared in the class body, so the data class's equals, hashCode, copy and
     * toString ignore them.
     */
    private var card_to_charge: String? = null
    private var payment_source_id: String? = null
    private var product_id: String? = null
    private var request_id: String? = null
    private var receipt_email: String? = null
    private var save_card = false
    private var vendor: String? = null

    // A saved card is charged by its id; otherwise the id names a new payment source.
    fun fromPurchaseResult(purchaseResult: PurchaseResult) {
        // Only one of the two id fields is written; the other keeps its earlier value.
        if (purchaseResult.isUsingSavedCard)
            card_to_charge = purchaseResult.id
        else
            payment_source_id = purchaseResult.id
        product_id = purchaseResult.productId
        request_id = purchaseResult.requestId
        receipt_email = purchaseResult.email
        save_card = purchaseResult.shouldSaveCard
        vendor = purchaseResult.vendor
    }
}
