/*
 * Serializable set of three required-field flags; any flag absent from decoded input defaults to
 * false.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class Metadata(
    val zip_required: Boolean = false,
    val address_required: Boolean = false,
    val email_required: Boolean = false
)
