/*
 * Supplies fixed project settings as getters with no backing fields, so each read returns the same
 * constant value every time.
 */
package io.embrace.android.embracesdk.internal.config.instrumented

@Swazzled
object ProjectConfig {
    val appId: String
        get() = "YOUR_APP_ID"
    val appFramework: String?
        get() = null
    val buildId: String
        get() = "2791343BD74545BB9E6D9E145CE289EE"
    val buildType: String
        get() = "release"
    val buildFlavor: String
        get() = ""
}
