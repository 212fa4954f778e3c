// Stand-in for the consent SDK's GPP (Global Privacy Platform) errors, which no registry here
// serves: what reading, setting and encoding GPP sections throws.
package com.usercentrics.gpp.core.errors

import com.usercentrics.sdk.errors.UsercentricsException

class GppEncodingError(message: String) : UsercentricsException(message)

class GppFieldError(message: String) : UsercentricsException(message)

class GppUnsupportedSectionError(message: String) : UsercentricsException(message)
