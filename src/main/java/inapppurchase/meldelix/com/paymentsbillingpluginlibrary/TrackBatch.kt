/*
 * Serializable batch of raw JSON tracking records tagged with one batch id.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class TrackBatch(
    val batchUuid: String,
    val records: List<JsonObject>
)
