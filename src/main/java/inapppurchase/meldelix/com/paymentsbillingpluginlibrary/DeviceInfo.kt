/*
 * Serializable record of device, OS, SDK and game details, where every field but store defaults to
 * null, so callers must always supply store.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val device_id: String? = null,
    val form_factor: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val os: String? = null,
    val os_version: String? = null,
    val sdk_version: String? = null,
    val game_version: String? = null,
    val store: String
)
