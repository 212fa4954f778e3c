/*
 * Lazily created singleton that loads an ATS runner by reflection and forwards configuration and
 * consent to it. The constructor looks up the runner class by name and calls its static
 * instantiate method with the ads manager's report service. If the class is absent, the call
 * throws, or it returns something other than an ATSAdapter, the runner stays null and later calls
 * only log. Consent updates replace the stored GDPR status and then call process, so the runner
 * receives the new status together with the current CCPA flag.
 */
package com.meldelix.sdk.mobileads.ats;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;

public class ATSController {
    private static final String LOG_TAG = "ATSController";
    private static final String ATS_RUNNER_CLASSNAME = "com.meldelix.sdk.mobileads.atsintegration.ATSRunner";

    /**
     * Null when the runner could not be loaded, and every public method checks it first.
     */
    private ATSAdapter mRunner;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built controller to
     * other threads.
     */
    private static volatile ATSController mInstance;

    // latest GDPR consent status, passed to the ATS runner on each process call
    private ATSGDPRConsentStatus mGdprConsentStatus = new ATSGDPRConsentStatus(
            ATSGDPRConsentStatus.Applicability.UNKNOWN, ATSGDPRConsentStatus.ALL_OPT_OUT);

    private ATSController() {
        Class loadedClass = ReflectionClass.load(ATS_RUNNER_CLASSNAME);
        if (loadedClass == null) {
            AdLog.i(LOG_TAG, "ATSRunner class loaded through reflection is null");

            return;
        }

        try {
            // Static call: the receiver is null and the report service is the only argument.
            Object atsRunner = new ReflectionMethod(loadedClass, "instantiate", AdReportService.class)
                    .invokeObject(null, MeldelixAdsManager.getInstance().getReportService());
            if (atsRunner instanceof ATSAdapter) {
                mRunner = (ATSAdapter) atsRunner;
            } else {
                AdLog.i(LOG_TAG, "ATSRunner loaded through reflection is not the expected type or is null");

            }
        } catch (Exception e) {
            AdLog.i(LOG_TAG, "Failed to instantiate ATSRunner via reflection. Error: " + e);
        }
    }

    public static ATSController getInstance() {
        // The second null check inside the lock stops two threads that both saw null from building
        // two instances.
        if (mInstance == null) {
            synchronized (ATSController.class) {
                if (mInstance == null) {
                    mInstance = new ATSController();
                }
            }
        }
        return mInstance;
    }

    public void invalidateLastProcessedConfiguration() {
        if (mRunner == null) {
            AdLog.i(LOG_TAG, "Cannot invalidate the last processed ATS configuration as the ATSRunner is not available");
            return;
        }

        mRunner.invalidateLastProcessedConfiguration();
    }

    public void process(String configString) {
        if (mRunner == null) {
            AdLog.i(LOG_TAG, "Cannot process ATS configuration as the ATSRunner is not available");
            return;
        }

        mRunner.process(configString, mGdprConsentStatus, PrivacyConsent.getInstance().isPlayerCCPAConsent());
    }

    public void updateGDPRConsent(boolean isApplicable, String consentString) {
        if (!isApplicable) {
            // if GDPR doesn't apply, always offer personalised ads
            mGdprConsentStatus = new ATSGDPRConsentStatus(ATSGDPRConsentStatus.Applicability.NO,
                    null);
        } else {
            mGdprConsentStatus = new ATSGDPRConsentStatus(consentString);
        }

        // Calls process with a null configuration string so the runner gets the updated consent
        // right away.
        process(null);
    }

    public void updateGDPRConsent(boolean isApplicable, boolean consentStatus) {
        if (!isApplicable) {
            // if GDPR doesn't apply, always offer personalised ads
            mGdprConsentStatus = new ATSGDPRConsentStatus(ATSGDPRConsentStatus.Applicability.NO, null);
        } else {
            // A single flag stands for all three listed services at once: true gives ALL_OPT_IN
            // and false gives ALL_OPT_OUT, both with applicability YES.
            mGdprConsentStatus = new ATSGDPRConsentStatus(ATSGDPRConsentStatus.Applicability.YES,
                    consentStatus ?
                            ATSGDPRConsentStatus.ALL_OPT_IN :
                            ATSGDPRConsentStatus.ALL_OPT_OUT);
        }

        process(null);
    }
}
