package com.usercentrics.sdk.unity

import com.usercentrics.sdk.UsercentricsInternal
import com.usercentrics.sdk.UsercentricsSDK

/** The instance that UsercentricsInternal.initialize made; NotReadyException before that. */
internal class UnityUsercentricsInstanceProvider : IUnityUsercentricsInstanceProvider {
    override fun provide(): UsercentricsSDK = UsercentricsInternal.instance
}
