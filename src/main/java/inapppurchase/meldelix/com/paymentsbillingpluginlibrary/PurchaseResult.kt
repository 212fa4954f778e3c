/*
 * Holds the outcome of one purchase, keyed by its request and product ids. toMap flattens it into
 * a string-keyed map, with a nested transaction map that takes status and identifier from the HTTP
 * response body.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

data class PurchaseResult(
    val requestId: String,
    val productId: String,
    var id: String? = null,
    var intentId: String? = null,
    var email: String? = null,
    var isUsingSavedCard: Boolean = false,
    var shouldSaveCard: Boolean = false,
    var vendor: String? = null,
    var httpResponseBody: HttpResponse? = null,
    var httpStatusCode: Int? = null
) {

  fun toMap(): Map<String, Any?> {
    val resultMap = hashMapOf<String, Any?>()
    resultMap["id"] = id
    resultMap["intentId"] = intentId
    resultMap["email"] = email
    resultMap["requestId"] = requestId
    resultMap["productId"] = productId
    resultMap["isUsingSavedCard"] = isUsingSavedCard
    resultMap["shouldSaveCard"] = shouldSaveCard
    resultMap["vendor"] = vendor

    // Every transaction key is always written; when httpResponseBody or its transaction is null,
    // the value is null rather than the key being left out.
    val transaction = hashMapOf<String, Any?>()
    transaction["status"] = httpResponseBody?.status
    transaction["transaction_identifier"] =
        httpResponseBody?.transaction?.transaction_identifier
    transaction["httpStatusCode"] = httpStatusCode
    resultMap["transaction"] = transaction

    return resultMap
  }
}
