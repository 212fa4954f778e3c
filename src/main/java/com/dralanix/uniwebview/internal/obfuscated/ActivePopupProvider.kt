/*
 * Returns whatever web view the shared reference cell holds at call time, or null.
 */
package com.dralanix.uniwebview.internal.obfuscated

import com.dralanix.uniwebview.UniversalWebView
import kotlin.jvm.internal.Ref

class ActivePopupProvider(private val viewRef: Ref.ObjectRef<*>) : () -> UniversalWebView? {
    override fun invoke(): UniversalWebView? = viewRef.element as UniversalWebView?
}
