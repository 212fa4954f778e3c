/*
 * Serializable Xsolla request whose snake_case property names become its keys; only merchant_id is
 * nullable.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class XsollaRequest(
    val user_token: String,
    val project_id: Int,
    val merchant_id: Int?,
    val client_id: Int,
    val t2_storefront: String,
    val t2_app_id: Int,
    val t2_finance_sku: Int,
)
