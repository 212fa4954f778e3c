/*
 * Holds request credentials and builds an HTTP header map from them, always including the token
 * and adding each optional id only when it is non-null.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class HttpHeaders(
    val token: String,
    val snid: Int? = null,
    val appId: String? = null
) {
    fun toMap(): Map<String, Any> {
        // For example, token "t", snid 3 and a null appId give only the authorization and
        // Network-Id entries.
        val headers = hashMapOf<String, Any>("authorization" to token)
        if (snid != null) {
            headers["Network-Id"] = snid
        }
        if (appId != null) {
            headers["App-Id"] = appId
        }
        return headers
    }
}
