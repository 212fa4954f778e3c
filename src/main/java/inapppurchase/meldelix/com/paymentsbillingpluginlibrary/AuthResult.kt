/*
 * Carries an authorization outcome: success, error text, and whether address, zip or email is
 * required.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class AuthResult(var success: Boolean,
                      var error: String,
                      var address_required: Boolean,
                      var zip_required: Boolean,
                      var email_required: Boolean)
