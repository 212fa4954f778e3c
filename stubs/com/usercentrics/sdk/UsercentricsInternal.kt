// Stand-in for the consent SDK's entry (which no registry here serves): initialise from the
// options, report readiness, hand out the instance. In place of the settings the real SDK
// downloads, it reads the settings file res/raw/usercentrics_<settingsId>.json (see SettingsFile).
package com.usercentrics.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.usercentrics.sdk.errors.NotReadyException

object UsercentricsInternal {
    private var sdk: UsercentricsSDK? = null
    private var initError: UsercentricsError? = UsercentricsError("Usercentrics was not initialized")

    /** The initialised instance; NotReadyException before a successful initialize. */
    val instance: UsercentricsSDK
        get() = sdk ?: throw NotReadyException(initError?.message ?: "Usercentrics is not ready")

    fun initialize(options: UsercentricsOptions, applicationContext: Context?) {
        sdk = null
        initError = try {
            requireNotNull(applicationContext) { "No application context" }
            require(options.settingsId.isNotBlank()) { "The options name no settingsId" }
            val context = applicationContext.applicationContext
            val name = "usercentrics_" + options.settingsId.lowercase()
            val id = context.resources.getIdentifier(name, "raw", context.packageName)
            require(id != 0) { "No settings for settingsId '${options.settingsId}' (res/raw/$name.json)" }
            val text = context.resources.openRawResource(id).bufferedReader().use { it.readText() }
            sdk = UsercentricsSDK.create(context, options, text)
            null
        } catch (e: Exception) {
            UsercentricsError("Initialization failed: ${e.message}", e)
        }
    }

    /** Reports, on the main thread, the ready status or why initialisation failed. */
    fun isReady(successHandler: (UsercentricsReadyStatus) -> Unit, errorCallback: (UsercentricsError) -> Unit) {
        val ready = sdk
        val error = initError
        Handler(Looper.getMainLooper()).post {
            if (ready != null) successHandler(ready.readyStatus()) else errorCallback(error!!)
        }
    }
}
