/*
 * Holds a mutable list of rectangles together with a single scale factor.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.graphics.RectF

data class TransparencyMask(
    val rects: MutableList<RectF>,
    val scale: Float
)
