/*
 * Loads an HTML string into a container's web view under a given base URL, after logging the
 * request and resetting the loading state.
 */
package com.dralanix.uniwebview.internal.obfuscated

import com.dralanix.uniwebview.UniversalWebView
import com.dralanix.uniwebview.WebViewContainer

class LoadHtmlStringAction(private val html: String?, private val baseUrl: String) : (WebViewContainer) -> Unit {

    override fun invoke(container: WebViewContainer) {
        val uniWebView: UniversalWebView = container.webView

        Logger.log(LogLevel.INFO, "UniWebView will load HTML string with base url: $baseUrl")
        // The entire content goes to the verbose level.
        Logger.log(LogLevel.VERBOSE, "Input HTML content: \n$html")

        // Before loading, the state is set up as a fresh, successful local load: status 200, local
        // content, no error, not finished.
        val loadingState = uniWebView.loadingState
        loadingState.statusCode = 200
        loadingState.isLocalContent = true
        loadingState.hasReceivedError = false
        loadingState.isFinished = false
        // A null string loads an empty page with the same base URL.
        if (html != null) {
            uniWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
        } else {
            uniWebView.loadDataWithBaseURL(baseUrl, "", "text/html", "UTF-8", null)
        }
    }
}
