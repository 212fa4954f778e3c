/*
 * Unity-facing bridge that starts the StripeBilling activity from Unity's current activity,
 * passing the publishable key, target object name, callbacks and request JSON as intent extras.
 * The companion keeps the most recent intent for other code to read. It registers
 * GlobalLifecycleCallbacks on the application only once per process, because the static flag stays
 * set after the first call.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.unity3d.player.UnityPlayer

class StripeBillingBridge(private val gameObjectName: String, private val callbacks: String) {
    fun purchase(publishableKey: String?, requestJson: String) {
        Log.d(LOG_TAG, "In purchase()")
        // Without a current Unity activity, the method logs and returns before storing an intent
        // or starting anything.
        val currentActivity = UnityPlayer.currentActivity ?: run {
            Log.e(LOG_TAG, "UnityPlayer activity is not available")
            return
        }
        val intent = Intent(currentActivity, StripeBilling::class.java).apply {
            putExtra("com.meldelix.inapppurchase.PublishableKey", publishableKey)
            putExtra("com.meldelix.inapppurchase.GameObjectName", gameObjectName)
            putExtra("com.meldelix.inapppurchase.Callbacks", callbacks)
            putExtra("com.meldelix.inapppurchase.RequestJson", requestJson)
        }
        lastIntent = intent
        if (!lifecycleCallbacksRegistered) {
            currentActivity.application.registerActivityLifecycleCallbacks(GlobalLifecycleCallbacks())
            lifecycleCallbacksRegistered = true
        }
        currentActivity.startActivity(intent)
    }

    companion object {
        var lastIntent: Intent? = null
        private var lifecycleCallbacksRegistered = false
        private const val LOG_TAG = "StripeBillingBridge"
    }
}
