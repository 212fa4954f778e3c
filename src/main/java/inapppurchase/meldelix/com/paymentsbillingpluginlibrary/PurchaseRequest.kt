/*
 * Groups the vendors, product, user, HTTP settings and initialization arguments for one purchase
 * into a single kotlinx-serializable value.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

/**
 * Only localizations and blocked_methods have defaults, so decoded input may omit just those two;
 * blocked_methods keeps its snake_case name as the serial key.
 */
@Serializable
data class PurchaseRequest(
    val vendors: List<Vendor>,
    val request: Request,
    val product: Product,
    val user: User,
    val http: Http,
    val localizations: Localizations? = null,
    val blocked_methods: List<BlockedMethod>? = null,
    val init_http: Http,
    val init_args: InitializePurchaseArguments
)
