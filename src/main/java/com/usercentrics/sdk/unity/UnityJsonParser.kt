package com.usercentrics.sdk.unity

import kotlinx.serialization.json.Json

/** The JSON the bridge reads from and writes to Unity: unknown keys from the game are ignored. */
internal class UnityJsonParser {
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
