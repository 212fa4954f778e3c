/*
 * A LinearLayout that clips its own drawing and its children to a rounded rectangle with a
 * separate radius for each corner. setCornerRadii stores the clamped radii and switches a hardware
 * layer on or off. draw and dispatchDraw each wrap the normal drawing in a save, a clip and a
 * restore, and clipToRoundedCorners builds the path from the current size. With every radius at
 * zero it draws like a plain LinearLayout.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.widget.LinearLayout

class RoundedCornerLayout(context: Activity) : LinearLayout(context, null, 0) {

    /**
     * Stored in top-left, top-right, bottom-left, bottom-right order, each at least zero.
     */
    private val cornerRadii = floatArrayOf(0f, 0f, 0f, 0f)
    private val clipPath = Path()
    private val bounds = RectF()

    init {
        // A ViewGroup that will not draw skips draw(), so without this call the clip in draw would
        // never run.
        setWillNotDraw(false)
        // Use a hardware layer only while any corner is rounded.
        if (!hasRoundedCorners()) {
            setLayerType(LAYER_TYPE_NONE, null)
        } else {
            setLayerType(LAYER_TYPE_HARDWARE, null)
        }
    }

    fun setCornerRadii(topLeft: Float, topRight: Float, bottomLeft: Float, bottomRight: Float) {
        val clampedRadii = floatArrayOf(
            topLeft.coerceAtLeast(0f),
            topRight.coerceAtLeast(0f),
            bottomLeft.coerceAtLeast(0f),
            bottomRight.coerceAtLeast(0f)
        )
        // Unchanged radii return early, which skips the layer switch and the redraw.
        if (cornerRadii.contentEquals(clampedRadii)) return
        cornerRadii[0] = clampedRadii[0]
        cornerRadii[1] = clampedRadii[1]
        cornerRadii[2] = clampedRadii[2]
        cornerRadii[3] = clampedRadii[3]
        if (!hasRoundedCorners()) {
            setLayerType(LAYER_TYPE_NONE, null)
        } else {
            setLayerType(LAYER_TYPE_HARDWARE, null)
        }
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (!hasRoundedCorners()) {
            super.dispatchDraw(canvas)
            return
        }
        val count = canvas.save()
        clipToRoundedCorners(canvas)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(count)
    }

    override fun draw(canvas: Canvas) {
        if (!hasRoundedCorners()) {
            super.draw(canvas)
            return
        }
        val count = canvas.save()
        clipToRoundedCorners(canvas)
        super.draw(canvas)
        canvas.restoreToCount(count)
    }

    fun hasRoundedCorners(): Boolean {
        return cornerRadii.any { it > 0f }
    }

    fun clipToRoundedCorners(canvas: Canvas) {
        if (!hasRoundedCorners()) return
        val w = width.toFloat()
        val h = height.toFloat()
        // A view with zero width or height gets zero radii.
        val radii = if (w <= 0f || h <= 0f) {
            floatArrayOf(0f, 0f, 0f, 0f)
        } else {
            var r0 = cornerRadii[0]
            var r1 = cornerRadii[1]
            var r2 = cornerRadii[2]
            var r3 = cornerRadii[3]
            // Scale radii down if combined radius exceeds width or height.
            var scale = 1f
            // Keeps the smallest ratio of side length to the radii along that side, so one factor
            // shrinks all corners evenly; for example, width 100 with top radii 80 and 40 gives
            // 100/120, so the radii become about 67 and 33.
            fun applySideScale(sum: Float, maxLen: Float) {
                if (sum > maxLen && sum > 0f) {
                    val s = maxLen / sum
                    if (s < scale) scale = s
                }
            }
            applySideScale(r0 + r1, w)
            applySideScale(r0 + r2, h)
            applySideScale(r1 + r3, h)
            applySideScale(r2 + r3, w)
            if (scale < 1f) {
                r0 *= scale
                r1 *= scale
                r2 *= scale
                r3 *= scale
            }
            floatArrayOf(r0, r1, r2, r3)
        }

        bounds.set(0f, 0f, w, h)
        clipPath.reset()
        // The path wants x,y pairs clockwise from top-left, so bottom-right at index 3 comes
        // before bottom-left at index 2.
        val rx = floatArrayOf(
            radii[0], radii[0],
            radii[1], radii[1],
            radii[3], radii[3],
            radii[2], radii[2]
        )
        clipPath.addRoundRect(bounds, rx, Path.Direction.CW)
        canvas.clipPath(clipPath)
    }
}
