/*
 * Serializable payload pairing a client id with a list of TrackBatch entries.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class TrackRequest(
    val batches: List<TrackBatch>,
    val clientId: Int,
)
