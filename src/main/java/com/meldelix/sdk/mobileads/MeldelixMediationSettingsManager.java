/*
 * Bridges the SDK's privacy-consent state and app lifecycle events to the active ad mediator
 * through one shared instance. Pause and resume are passed to IronSource by looking up its static
 * methods by name at runtime. GDPR consent first goes to the ATS controller and is then given to
 * the mediator in a form that depends on the mediator type. CCPA state is pushed to the mediator
 * whenever a local consent-changed broadcast arrives, once initialize has registered the receiver.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldelix.sdk.mobileads.ats.ATSController;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixMediationSettingsManager {
    private static final String LOG_TAG = MeldelixMediationSettingsManager.class.getSimpleName();
    private static final MeldelixMediationSettingsManager INSTANCE = new MeldelixMediationSettingsManager();
    private static final String IRONSOURCE_CLASS_NAME = "com.ironsource.mediationsdk.IronSource";
    private static final String IRONSOURCE_PAUSE_METHOD_NAME = "onPause";
    private static final String IRONSOURCE_RESUME_METHOD_NAME = "onResume";
    public static final String APPLOVIN_MAX_MEDIATION = "applovin_max_mediation";

    public static MeldelixMediationSettingsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Looks up the static IronSource.onPause(Activity) at runtime. If the class is absent, or the
     * context is not an Activity and the cast fails, the exception is caught and only logged.
     */
    private void pauseIronSource(Context context) {
        try {
            Method method = Class.forName(IRONSOURCE_CLASS_NAME).getDeclaredMethod(IRONSOURCE_PAUSE_METHOD_NAME, Activity.class);
            method.invoke(null, (Activity)context);
        } catch (Exception ex) {
            AdLog.e(LOG_TAG, "Failed to pause IronSource: " + ex.getMessage());
        }
    }

    /**
     * Mirrors pauseIronSource with onResume and handles failures the same way.
     */
    private void resumeIronSource(Context context) {
        try {
            Method method = Class.forName(IRONSOURCE_CLASS_NAME).getDeclaredMethod(IRONSOURCE_RESUME_METHOD_NAME, Activity.class);
            method.invoke(null, (Activity)context);
        } catch (Exception ex) {
            AdLog.e(LOG_TAG, "Failed to resume IronSource: " + ex.getMessage());
        }
    }

    /**
     * Returns true for every status except No, so an Unknown status also counts as consent.
     */
    public boolean getGDPRValueFromPrivacyConsent() {
        return PrivacyConsent.getInstance().getStatus() != PrivacyConsent.Status.No;
    }

    /**
     * Registers on the application context's local broadcast manager. Each call adds another
     * receiver, and none is unregistered here.
     */
    void initialize(Context context) {
        BroadcastReceiver mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent's extras are ignored: any consent-changed broadcast just re-applies
                // the do-not-sell setting to the current mediator.
                MeldelixMediationSettingsManager.getInstance().setCCPAConsent();
            }

        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.meldelix.ads.consent.changed");

        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Any status other than Unknown, including No, means the user is treated as subject to GDPR.
     */
    public boolean isSubjectToGDPR() {
        return PrivacyConsent.getInstance().getStatus() != PrivacyConsent.Status.Unknown;
    }

    public void pause(Context context) {
        pauseIronSource(context);
    }

    public void resume(Context context) {
        resumeIronSource(context);
    }

    public void resetGDPRConsent() {
        // Does nothing when no mediator is set yet, so calls made before a mediator exists are
        // dropped.
        if (MeldelixAdsManager.getInstance().getMediator() != null) {
            MeldelixAdsManager.getInstance().getMediator().resetGDPRConsent();
        }
    }

    public void setCCPAConsent() {
        if (MeldelixAdsManager.getInstance().getMediator() != null) {
            MeldelixAdsManager.getInstance().getMediator().setDoNotSell();
        }
    }

    /**
     * Set the end user consent
     *
     * @param context - Context
     * @param consentStatusJson - Consent status JSON string
     * @param isSubjectToGDPR - Is subject to GDPR
     */
    public void setGDPRConsent(Context context, String consentStatusJson, boolean isSubjectToGDPR) {
        // ATS receives the update first, even when the JSON is null or the mediator is neither
        // AppLovin nor AdMob.
        ATSController.getInstance().updateGDPRConsent(isSubjectToGDPR, consentStatusJson);

        final boolean isAppLovin = MeldelixAdsManager.getInstance().getMediatorType().isAppLovin();
        final boolean isAdmob = MeldelixAdsManager.getInstance().getMediatorType().isAdMob();
        if (!isSubjectToGDPR) {
            AdLog.d(LOG_TAG, "The user is not subject to GDPR, set consent back to True");
            if (isAppLovin || isAdmob) {
                MeldelixAdsManager.getInstance().getMediator().setGDPRConsent();
            }
        } else {
            // For a GDPR user, a null JSON stops the call here, so the mediator's previous consent
            // is left unchanged.
            if (consentStatusJson == null) {
                AdLog.w(LOG_TAG, "Received null consent status JSON");
                return;
            }
            // Only AdMob gets per-purpose consent. Each key must map to a boolean, for example
            // {"ads":true,"analytics":false} becomes a map of two booleans. One non-boolean value
            // throws, the whole map is discarded, and nothing reaches the mediator.
            if (!isAppLovin && isAdmob) {
                // No toggle for AppLovin
                try {
                    JSONObject jsonObject = new JSONObject(consentStatusJson);
                    Map<String, Boolean> consentMap = new HashMap<>();
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        consentMap.put(key, jsonObject.getBoolean(key));
                    }
                    MeldelixAdsManager.getInstance().getMediator().setGDPRConsent(consentMap, isSubjectToGDPR);
                } catch (JSONException e) {
                    AdLog.w(LOG_TAG, "Failed to parse GDPR consent status JSON: " + e.getLocalizedMessage());
                }
            }
        }
    }
}
