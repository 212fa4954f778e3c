/*
 * Bundles a URL, its headers and a body into one serializable value.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

/**
 * Each property must be serializable too, so HttpHeaders and HttpBody need serializers.
 */
@Serializable
data class Http(val url: String, val headers: HttpHeaders, val body: HttpBody)
