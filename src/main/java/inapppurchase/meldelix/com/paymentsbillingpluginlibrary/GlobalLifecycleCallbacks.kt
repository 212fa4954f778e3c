/*
 * Tracks StripeBilling activities through lifecycle events so a pending billing intent can be
 * started again. Destroying one stores it in billingActivity, starting one clears it, and a later
 * resume of any activity launched with ACTION_MAIN consumes it, provided
 * StripeBilling.isProcessing is true and StripeBillingBridge.lastIntent is set.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

class GlobalLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    /**
     * Given a non-null value only in onActivityDestroyed; null means nothing is waiting to be
     * relaunched.
     */
    private var billingActivity : StripeBilling? = null

    override fun onActivityStarted(activity: Activity) {
        if (activity is  StripeBilling) {
            billingActivity = null
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is StripeBilling) {
            billingActivity = activity as StripeBilling
        }
    }

    // When the app is relaunched from the launcher while a purchase is still processing,
    // restart the last billing intent.
    override fun onActivityResumed(activity: Activity) {
        if (billingActivity != null && StripeBilling.isProcessing && StripeBillingBridge.lastIntent != null) {
            // Only launcher-style resumes trigger the restart; other resumes leave the stored
            // reference in place for a later check.
            if(activity.intent.action == Intent.ACTION_MAIN){
                billingActivity!!.startActivity(StripeBillingBridge.lastIntent)
                // Cleared so lastIntent is started at most once per stored activity.
                billingActivity = null
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {  }
    override fun onActivityStopped(activity: Activity) {  }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {  }
}
