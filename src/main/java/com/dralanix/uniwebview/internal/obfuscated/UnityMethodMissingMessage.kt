/*
 * Builds, only when invoked, the error text naming a Unity method whose channel is missing.
 */
package com.dralanix.uniwebview.internal.obfuscated

class UnityMethodMissingMessage(private val method: UnityMethod) : () -> String {
    override fun invoke(): String = "Unity method channel does not exist when invoking. Check implementation. Method: $method"
}
