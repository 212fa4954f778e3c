/*
 * Obtains the Firebase Analytics instance purely by reflection, trying FirebaseApp's application
 * context first, then the KTX accessor, else null.
 */
package com.usercentrics.sdk.mediation.sdk

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Resolves Firebase Analytics via reflection, falling back to the KTX accessor.
 * Returns null when Firebase Analytics is not available.
 */
fun resolveFirebaseAnalytics(): FirebaseAnalytics? = try {
    // If this class is absent, control jumps to the outer catch, returning null without trying
    // either path.
    val analyticsClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
    try {
        val firebaseAppClass = Class.forName("com.google.firebase.FirebaseApp")
        val app = firebaseAppClass.getMethod("getInstance").invoke(null)
        val context = firebaseAppClass.getMethod("getApplicationContext").invoke(app) as Context
        // The safe cast gives null rather than the fallback if getInstance returns another type.
        analyticsClass.getMethod("getInstance", Context::class.java).invoke(null, context) as? FirebaseAnalytics
    } catch (_: Throwable) {
        // Reached after any failure above; errors here also end in null via the outer catch.
        val firebaseClass = Class.forName("com.google.firebase.ktx.Firebase")
        val firebase = firebaseClass.getField("INSTANCE").get(null)
        val analyticsKtxClass = Class.forName("com.google.firebase.analytics.ktx.FirebaseAnalyticsKtxKt")
        analyticsKtxClass
            .getMethod("getAnalytics", firebaseClass)
            .invoke(null, firebase) as? FirebaseAnalytics
    }
} catch (_: Throwable) {
    null
}
