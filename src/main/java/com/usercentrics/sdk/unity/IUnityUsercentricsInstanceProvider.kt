package com.usercentrics.sdk.unity

import com.usercentrics.sdk.UsercentricsSDK

/** Gives the consent SDK instance that the bridge calls on. */
internal interface IUnityUsercentricsInstanceProvider {
    fun provide(): UsercentricsSDK
}
