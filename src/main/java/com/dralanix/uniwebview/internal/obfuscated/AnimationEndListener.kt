/*
 * Finishes an animated move of a container: when the animation ends it clears the container's
 * running animation, snaps the frame to the target rectangle and reports AnimateToFinished with
 * the stored parameters through the web view's method channel.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.view.animation.Animation
import com.dralanix.uniwebview.WebViewContainer

class AnimationEndListener(private val container: WebViewContainer, private val x: Int, private val y: Int,
                           private val width: Int, private val height: Int, private val parameters: String) :
    Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {
        // Do nothing
    }

    override fun onAnimationRepeat(animation: Animation?) {
        // Do nothing
    }

    override fun onAnimationEnd(animation: Animation?) {
        container.currentAnimation = null
        container.setFrame(x, y, width, height)
        container.webView.methodChannel.send(EventMethod.AnimateToFinished, parameters)
    }
}
