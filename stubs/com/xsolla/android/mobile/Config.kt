// Stand-in for Xsolla's mobile SDK (com.xsolla.android.mobile): the configuration the billing
// client is built with (common settings, the Xsolla integration with its JWT authentication,
// payments and analytics settings), and the parsed project id and JWT.
package com.xsolla.android.mobile

import android.util.Base64

class ParseResult<L, R> internal constructor(val left: L?, val right: R?)

class ProjectId private constructor(val value: Int) {
    companion object {
        @JvmStatic
        fun parse(value: Int): ParseResult<String, ProjectId> =
            if (value > 0) ParseResult(null, ProjectId(value)) else ParseResult("Invalid project id: $value", null)
    }
}

class JWT private constructor(val value: String) {
    companion object {
        @JvmStatic
        fun parse(value: String): ParseResult<String, JWT> {
            val parts = value.split(".")
            val valid = parts.size == 3 && parts.take(2).all { part ->
                part.isNotEmpty() && try {
                    Base64.decode(part, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).isNotEmpty()
                } catch (e: IllegalArgumentException) {
                    false
                }
            }
            return if (valid) ParseResult(null, JWT(value)) else ParseResult("Invalid JWT", null)
        }
    }
}

enum class LogLevel { ERROR }

class Config(
    val common: ConfigWithoutIntegration.Common,
    val integration: Integration,
    val payments: ConfigWithoutIntegration.Payments,
    val analytics: ConfigWithoutIntegration.Analytics
) {
    class Integration private constructor(val authentication: Xsolla.Authentication) {
        class Xsolla private constructor() {
            class Authentication private constructor(val projectId: ProjectId?, val jwt: JWT?) {
                companion object {
                    @JvmStatic
                    fun forJWT(projectId: ProjectId?, jwt: JWT?) = Authentication(projectId, jwt)
                }
            }
        }

        companion object {
            @JvmStatic
            fun forXsolla(authentication: Xsolla.Authentication) = Integration(authentication)
        }
    }
}

class ConfigWithoutIntegration private constructor() {
    data class Common(
        val skipNonExistentProductsOnQuery: Boolean = false,
        val deferredAuthenticationEnabled: Boolean = false,
        val localeOverride: String? = null,
        val fallbackToDeviceLocale: Boolean = true,
        val debugEnabled: Boolean = false,
        val logLevel: LogLevel? = null,
        val sandboxEnabled: Boolean = false
    ) {
        fun withSkipNonExistentProductsOnQuery(value: Boolean) = copy(skipNonExistentProductsOnQuery = value)
        fun withDeferredAuthenticationEnabled(value: Boolean) = copy(deferredAuthenticationEnabled = value)
        fun withLocaleOverride(value: String?) = copy(localeOverride = value)
        fun withFallbackToDeviceLocale(value: Boolean) = copy(fallbackToDeviceLocale = value)
        fun withDebugEnabled(value: Boolean) = copy(debugEnabled = value)
        fun withLogLevel(value: LogLevel) = copy(logLevel = value)
        fun withSandboxEnabled(value: Boolean) = copy(sandboxEnabled = value)

        companion object {
            @JvmStatic
            fun getDefault() = Common()
        }
    }

    data class Payments(val closeButton: CloseButton? = null) {
        fun withCloseButton(value: CloseButton) = copy(closeButton = value)

        class CloseButton private constructor(val visible: Boolean) {
            companion object {
                @JvmStatic
                fun hide() = CloseButton(false)
            }
        }

        companion object {
            @JvmStatic
            fun getDefault() = Payments()
        }
    }

    class Analytics private constructor() {
        companion object {
            @JvmStatic
            fun getDefault() = Analytics()
        }
    }
}
