package com.dralanix.uniwebview.internal.obfuscated

import android.webkit.WebSettings
import com.unity3d.player.UnityPlayer

internal object DefaultUserAgentCheck : () -> Unit {
    override fun invoke() {
        try {
            // If there is an exception, let it go and record it.
            WebSettings.getDefaultUserAgent(UnityPlayer.currentActivity)
        } catch (e: Exception) {
            Logger.log(LogLevel.CRITICAL, ExceptionMessageProvider(e))
        }
    }
}
