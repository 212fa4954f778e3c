/*
 * Builds a web view container on the Unity activity, hangs its root over the whole content area,
 * assembles the views inside it, registers it under its name and only then sizes it. The root
 * fills the screen and stays transparent, while the final setFrame places the visible content at
 * the given rectangle. The container's corner radii go to both the content layout and the mask, so
 * the two start out matching.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.graphics.Color
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.dralanix.uniwebview.WebViewContainer
import com.unity3d.player.UnityPlayer

class AddContainerAction(private val name: String, private val x: Int, private val y: Int, private val width: Int, private val height: Int) :
    () -> Unit {

    override fun invoke() {
        val activity = UnityPlayer.currentActivity

        val container = WebViewContainer(activity, name, ContainerOptions())


        val frameLayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // The root gets full-screen params so that setFrame can later place the content anywhere
        // inside it.
        activity.addContentView(container.rootLayout, frameLayoutParams)


        val webViewLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        )

        container.run {
            // The insets view goes in first, then the web view takes the remaining space.
            contentLayout.addView(insetsView)
            contentLayout.addView(webView, webViewLayoutParams)

            // The layout container is filling the screen. Transparent is good. :)
            rootLayout.setBackgroundColor(Color.TRANSPARENT)
            rootLayout.clipChildren = false
            rootLayout.clipToPadding = false

            // Add the mask view below the content container.
            rootLayout.addView(maskView)
            rootLayout.addView(contentLayout)

            // Apply initial corner radii to the content container and the mask.
            contentLayout.setCornerRadii(cornerRadii.rTL, cornerRadii.rTR, cornerRadii.rBL, cornerRadii.rBR)
            // Negative radii become zero here, the same clamping RoundedCornerLayout applies, so
            // the mask and the content clip agree.
            val maskRadii = floatArrayOf(
                cornerRadii.rTL.coerceAtLeast(0f),
                cornerRadii.rTR.coerceAtLeast(0f),
                cornerRadii.rBL.coerceAtLeast(0f),
                cornerRadii.rBR.coerceAtLeast(0f)
            )
            if (!maskView.radii.contentEquals(maskRadii)) {
                maskView.radii = maskRadii
                maskView.invalidate()
            }
        }

        Logger.log(LogLevel.DEBUG, "Adding web view container to manager: $name")
        // A second container with the same name replaces the earlier entry in the map.
        ContainerManager.containers[name] = container

        if (DebugFlags.VISUAL_DEBUG) {
            container.maskRenderer = TransparencyMaskRenderer(container.contentLayout, activity)
        }

        // Sizing comes last, after the child views, the mask and the optional mask renderer all
        // exist.
        container.setFrame(x, y, width, height)
    }
}
