/*
 * Maps a numeric cache mode onto the cache mode in the web view's WebSettings.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.webkit.WebSettings
import com.dralanix.uniwebview.WebViewContainer

class SetCacheModeAction(private val cacheMode: Int) : (WebViewContainer) -> Unit {

    override fun invoke(container: WebViewContainer) {
        with(container.webView.settings) {
            // 1 turns the cache off, 2 uses the cache before the network and 3 uses only the
            // cache; any other value gives the default.
            cacheMode = when (this@SetCacheModeAction.cacheMode) {
                1 -> WebSettings.LOAD_NO_CACHE
                2 -> WebSettings.LOAD_CACHE_ELSE_NETWORK
                3 -> WebSettings.LOAD_CACHE_ONLY
                else -> WebSettings.LOAD_DEFAULT
            }
        }
    }
}
