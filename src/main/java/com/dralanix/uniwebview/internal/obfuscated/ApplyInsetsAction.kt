/*
 * Passes four inset values, in left, top, right, bottom order, to the insets view of whatever
 * container it is invoked on.
 */
package com.dralanix.uniwebview.internal.obfuscated

import com.dralanix.uniwebview.WebViewContainer

class ApplyInsetsAction(
    private val left: Float,
    private val top: Float,
    private val right: Float,
    private val bottom: Float
) :
    (WebViewContainer) -> Unit {

    override fun invoke(container: WebViewContainer) {
        container.insetsView.applyInsets(left, top, right, bottom)
    }
}
