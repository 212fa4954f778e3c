/*
 * Both entry points are synchronized, so a run and an invalidation never interleave. The checks
 * run in a fixed order and the first failing one decides the cause: a missing placement id, then
 * CCPA, then GDPR consent for LiveRamp, then the identifiers. The SDK is started only when every
 * check passes and its class can be loaded. Exactly one report is sent per run, whatever the
 * outcome.
 */
package com.meldelix.sdk.mobileads.atsintegration;

import com.liveramp.ats.LRAtsManager;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.ats.ATSAdapter;
import com.meldelix.sdk.mobileads.ats.ATSGDPRConsentStatus;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Runs the ATS (authenticated traffic) configuration that the game hands over: checks it and the
 * player's consent, then starts the ATS SDK with the hashed identifiers. Each run is reported
 * ({@code atsInitialized}). A configuration equal to the last one processed is not run again
 * until it is invalidated; a null configuration re-runs the last one with the current consent.
 * <p>
 * Configuration: {@code {"placementId": "...", "identifiers": {"<type>": "<sha-256 hex>", ...}}}.
 */
public class ATSRunner implements ATSAdapter {
    private static final String LOG_TAG = ATSRunner.class.getSimpleName();
    static final String ATS_SDK_CLASS = "com.liveramp.ats.LRAtsManager";
    /**
     * matches() requires the whole value to be exactly 64 hex digits, in either case.
     */
    private static final Pattern SHA256_HEX = Pattern.compile("[0-9a-fA-F]{64}");
    /**
     * The consent string in the report covers only these three services.
     */
    private static final Set<ATSGDPRConsentStatus.DataProcessingService> REPORTED_SERVICES =
            EnumSet.of(ATSGDPRConsentStatus.DataProcessingService.LIVERAMP,
                    ATSGDPRConsentStatus.DataProcessingService.GOOGLE,
                    ATSGDPRConsentStatus.DataProcessingService.INMOBI);

    private final AdReportService mReportService;
    /**
     * Set before the checks run. A configuration that fails is therefore not retried when it is
     * passed again. It runs again only after invalidation or through a null argument.
     */
    private String mLastConfiguration;

    ATSRunner(AdReportService reportService) {
        mReportService = reportService;
    }

    /** Loaded by name from ATSController. */
    public static Object instantiate(AdReportService reportService) {
        return new ATSRunner(reportService);
    }

    @Override
    public synchronized void process(String configuration, ATSGDPRConsentStatus gdprStatus, boolean ccpaApplicableAndOptIn) {
        // A null configuration with nothing remembered does nothing and sends no report.
        if (configuration == null) {
            if (mLastConfiguration == null) {
                return;
            }
            configuration = mLastConfiguration;
        } else if (configuration.equals(mLastConfiguration)) {
            AdLog.d(LOG_TAG, "ATS configuration already processed");
            return;
        }
        mLastConfiguration = configuration;
        String consentStatus = gdprStatus != null ? gdprStatus.getConsentStatusForReporting(REPORTED_SERVICES) : null;

        JSONObject json = parse(configuration);
        AdEvent.ATSFailureCause failure = check(json, gdprStatus, ccpaApplicableAndOptIn);
        String envelope = null;
        String atsSdkVersion = null;
        // The class is checked by name before LRAtsManager is referenced directly, so the direct
        // SDK calls run only when the SDK is present.
        if (failure == null && ReflectionClass.load(ATS_SDK_CLASS) == null) {
            failure = AdEvent.ATSFailureCause.SdkInitializationError;
        } else if (failure == null) {
            atsSdkVersion = LRAtsManager.getSdkVersion();
            try {
                // A false return from initialize is reported as AlreadyInitialized, and no
                // envelope is requested.
                if (!LRAtsManager.initialize(json.getString("placementId"))) {
                    failure = AdEvent.ATSFailureCause.AlreadyInitialized;
                } else {
                    envelope = LRAtsManager.getEnvelope(identifiers(json.getJSONObject("identifiers")));
                    failure = envelope == null ? AdEvent.ATSFailureCause.NullEnvelope : null;
                }
            } catch (IllegalStateException e) {
                failure = AdEvent.ATSFailureCause.NotInitialized;
            } catch (Exception e) {
                AdLog.e(LOG_TAG, "ATS SDK failed to start", e);
                failure = AdEvent.ATSFailureCause.SdkInitializationError;
            }
        }
        AdLog.i(LOG_TAG, "ATS run: " + (failure == null ? "initialized" : failure.causeString));
        // The service given at construction is preferred. The manager's service is looked up at
        // report time only as a fallback.
        AdReportService reportService = mReportService != null ? mReportService : MeldelixAdsManager.getInstance().getReportService();
        if (reportService != null) {
            reportService.reportATSInitialized(consentStatus, MeldelixAdsManager.version(), envelope, atsSdkVersion,
                    failure == null, failure, failure == null ? "initialized" : null);
        }
    }

    /**
     * Copies every identifier type and its hash. The values have already passed check.
     */
    private static Map<String, String> identifiers(JSONObject json) throws JSONException {
        Map<String, String> identifiers = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String type = keys.next();
            identifiers.put(type, json.getString(type));
        }
        return identifiers;
    }

    /** The configuration as JSON, or null when it is not a JSON object. */
    private static JSONObject parse(String configuration) {
        try {
            return new JSONObject(configuration);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The reason the configuration can't run, or null. */
    private static AdEvent.ATSFailureCause check(JSONObject json, ATSGDPRConsentStatus gdprStatus, boolean ccpaOptIn) {
        // Covers both text that isn't a JSON object and a missing or empty placementId.
        if (json == null || json.optString("placementId", "").isEmpty()) {
            return AdEvent.ATSFailureCause.InvalidConfiguration;
        }
        if (!ccpaOptIn) {
            return AdEvent.ATSFailureCause.CcpaOptOut;
        }
        // With no GDPR status at all, this check is skipped.
        if (gdprStatus != null && !gdprStatus.getConsentForDataProcessingService(ATSGDPRConsentStatus.DataProcessingService.LIVERAMP)) {
            return AdEvent.ATSFailureCause.GdprOptOut;
        }
        JSONObject identifiers = json.optJSONObject("identifiers");
        if (identifiers == null || identifiers.length() == 0) {
            return AdEvent.ATSFailureCause.InvalidHashedIdentifiers;
        }
        // Each value must match the pattern. A non-string or missing value reads as "" and fails.
        Iterator<String> keys = identifiers.keys();
        while (keys.hasNext()) {
            if (!SHA256_HEX.matcher(identifiers.optString(keys.next())).matches()) {
                return AdEvent.ATSFailureCause.InvalidHashedIdentifiers;
            }
        }
        return null;
    }

    @Override
    public synchronized void invalidateLastProcessedConfiguration() {
        // After this, the same string runs again on the next call. A null argument does nothing
        // until some configuration has been processed.
        mLastConfiguration = null;
    }
}
