/*
 * Sets a container's corner radii, clamping negative values to zero and acting only when the
 * result differs from the stored radii. A change updates the stored value, the content layout's
 * clip and the mask view, and then calls updateLayout.
 */
package com.dralanix.uniwebview.internal.obfuscated

import com.dralanix.uniwebview.WebViewContainer

class SetCornerRadiiAction(
    private val topLeft: Float,
    private val topRight: Float,
    private val bottomLeft: Float,
    private val bottomRight: Float
) : (WebViewContainer) -> Unit {

    override fun invoke(container: WebViewContainer) {
        val rTL = topLeft.coerceAtLeast(0f)
        val rTR = topRight.coerceAtLeast(0f)
        val rBL = bottomLeft.coerceAtLeast(0f)
        val rBR = bottomRight.coerceAtLeast(0f)

        val corner = CornerRadii(rTL, rTR, rBL, rBR)

        if (container.cornerRadii != corner) {
            container.cornerRadii = corner

            // Update content container corner radii.
            container.contentLayout.setCornerRadii(rTL, rTR, rBL, rBR)

            // Update the mask to match the new corner radii.
            val maskRadii = floatArrayOf(
                rTL.coerceAtLeast(0f),
                rTR.coerceAtLeast(0f),
                rBL.coerceAtLeast(0f),
                rBR.coerceAtLeast(0f)
            )
            // The mask is redrawn only when its radii array actually differs from the new values.
            if (!container.maskView.radii.contentEquals(maskRadii)) {
                container.maskView.radii = maskRadii
                container.maskView.invalidate()
            }

            // The layout is refreshed last, once both views hold the new radii.
            container.updateLayout()
        }
    }
}
