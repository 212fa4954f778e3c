package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

/*
    Representation of localization data
 */
@Serializable
data class Localizations(
    val checkout: String,
    val change_pm: String? = null,
    val merchant: String,
    val pay_now: String,
    val pre_purchase_consent: String,
    val pre_purchase_checkbox: String? = null,
    val pre_purchase_checkbox_error: String? = null,
    val email: String,
    val email_error: String,
    val email_invalid_error: String
)
