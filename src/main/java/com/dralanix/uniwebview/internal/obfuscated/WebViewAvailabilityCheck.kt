/*
 * Tests whether a WebView can be created on the current Unity activity by building one and
 * destroying it at once; any exception counts as false.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.app.Activity
import android.webkit.WebView
import com.unity3d.player.UnityPlayer

internal object WebViewAvailabilityCheck : () -> Boolean {
    override fun invoke(): Boolean {
        val currentActivity: Activity = UnityPlayer.currentActivity
        return try {
            val checkView = WebView(currentActivity)
            checkView.destroy()
            true
        } catch (ignored: Exception) {
            false
        }
    }
}
