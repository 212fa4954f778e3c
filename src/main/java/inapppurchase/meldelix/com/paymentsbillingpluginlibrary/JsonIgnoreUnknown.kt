package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.json.Json

/**
 * The Json used for every request and response of the plug-in: keys that a class does not declare
 * are skipped instead of failing the decode.
 */
internal val jsonIgnoreUnknown = Json { ignoreUnknownKeys = true }
