// Stand-in for the consent SDK's error types (com.usercentrics.sdk.errors), which no registry here
// serves: the exceptions its calls throw.
package com.usercentrics.sdk.errors

open class UsercentricsException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Thrown by every instance call made before initialisation succeeded. */
class NotReadyException(message: String) : UsercentricsException(message)
