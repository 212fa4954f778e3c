/*
 * Forwards page events to the popup web view the provider currently holds, and drops each event
 * when it holds none.
 */
package com.dralanix.uniwebview.internal.obfuscated

class PageEventDispatcher(private val popupProvider: ActivePopupProvider) : PageEventListener {

    override fun onPageStarted(url: String?) {
        val p = popupProvider() ?: return

        p.methodChannel.send(EventMethod.PageStarted, url.orEmpty())
        // Both start and commit are reported at page start, and a null URL is sent as an empty
        // string.
        p.methodChannel.send(EventMethod.PageCommitted, url.orEmpty())
    }

    override fun onPageFinished(url: String?, statusCode: Int) {
        val p = popupProvider() ?: return
        // The payload has an empty identifier, the status code as text and the URL as data.
        val message = WebViewResultPayload("", "$statusCode", url.orEmpty(), null)
        p.sendPayload(EventMethod.PageFinished, message)
    }

    override fun onPageErrorReceived(payload: WebViewResultPayload) {
        val p = popupProvider() ?: return
        p.sendPayload(EventMethod.PageErrorReceived, payload)
    }

    override fun onPageIdle() {
        // Nothing to do here.
    }
}
