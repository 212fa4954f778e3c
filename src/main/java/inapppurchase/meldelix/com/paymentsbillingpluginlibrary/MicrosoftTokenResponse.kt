/*
 * Serializable pair of purchase and collection access tokens; neither has a default, so decoding
 * fails if either key is absent.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class MicrosoftTokenResponse(var purchase_access_token: String,
                                  var collection_access_token: String)
