/*
 * Holds one GDPR consent state: whether GDPR applies (unknown, yes or no) and a map from data
 * processing service to a consent flag. A state is built either from a JSON object keyed by
 * service name or from a given applicability and map, such as ALL_OPT_IN or ALL_OPT_OUT. It is
 * then read in two ways: a per-service yes/no answer, and a summary string for reporting. When
 * GDPR does not apply, both readers ignore the map.
 */
package com.meldelix.sdk.mobileads.ats;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ATSGDPRConsentStatus {

    public static final String LOG_TAG = "ATSGDPRConsentStatus";
    /**
     * Both maps hold the same three services, GOOGLE, LIVERAMP and INMOBI, while RAD and UNKNOWN
     * are absent.
     */
    public static final Map<ATSGDPRConsentStatus.DataProcessingService, Boolean> ALL_OPT_IN = new HashMap<>();
    public static final Map<ATSGDPRConsentStatus.DataProcessingService, Boolean> ALL_OPT_OUT = new HashMap<>();

    static {
        ALL_OPT_IN.put(ATSGDPRConsentStatus.DataProcessingService.LIVERAMP, true);
        ALL_OPT_IN.put(ATSGDPRConsentStatus.DataProcessingService.GOOGLE, true);
        ALL_OPT_IN.put(ATSGDPRConsentStatus.DataProcessingService.INMOBI, true);

        ALL_OPT_OUT.put(ATSGDPRConsentStatus.DataProcessingService.LIVERAMP, false);
        ALL_OPT_OUT.put(ATSGDPRConsentStatus.DataProcessingService.GOOGLE, false);
        ALL_OPT_OUT.put(ATSGDPRConsentStatus.DataProcessingService.INMOBI, false);
    }

    /**
     * Builds a map from JSON such as {"gvl_google":true,"rad":false,"x":1}, which gives
     * {GOOGLE=true}, because keys that map to UNKNOWN, including rad, are dropped. Services not
     * present in the JSON stay absent, so they later read as no consent. A JSONException, from
     * malformed text or from a value getBoolean can't read as a boolean, discards the partial map
     * and returns ALL_OPT_OUT.
     */
    private static Map<ATSGDPRConsentStatus.DataProcessingService, Boolean>
    parseConsentStatusJsonByNetworkName(String consentStatusJson) {
        try {
            Map<ATSGDPRConsentStatus.DataProcessingService, Boolean> consentStatus = new HashMap<>();

            JSONObject jsonObject = new JSONObject(consentStatusJson);
            Iterator<String> keysIterator = jsonObject.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                ATSGDPRConsentStatus.DataProcessingService dataProcessingService =
                        ATSGDPRConsentStatus.DataProcessingService.getDataProcessingService(key);

                if (dataProcessingService != ATSGDPRConsentStatus.DataProcessingService.UNKNOWN) {
                    consentStatus.put(dataProcessingService, jsonObject.getBoolean(
                            dataProcessingService.getDataProcessingServiceName()));
                }
            }

            return consentStatus;
        } catch (JSONException e) {
            AdLog.i(LOG_TAG, "Failed to parse consent status JSON: " + e.getLocalizedMessage());

            return ALL_OPT_OUT;
        }
    }

    private final Map<ATSGDPRConsentStatus.DataProcessingService, Boolean> mConsentStatuses;
    private final ATSGDPRConsentStatus.Applicability mIsApplicable;

    public ATSGDPRConsentStatus(
            ATSGDPRConsentStatus.Applicability isApplicable, Map<ATSGDPRConsentStatus.DataProcessingService,
            Boolean> consentStatuses) {
        mIsApplicable = isApplicable;
        mConsentStatuses = consentStatuses;
    }

    /**
     * Parsed statuses always get applicability YES, even when parsing fell back to ALL_OPT_OUT.
     */
    public ATSGDPRConsentStatus(String consentStatusJson) {
        this(ATSGDPRConsentStatus.Applicability.YES, parseConsentStatusJsonByNetworkName(consentStatusJson));
    }

    /**
     * True only if the map exists, its LIVERAMP entry equals the expected flag, and each requested
     * service other than RAD has that flag too. A missing entry reads as null and never matches.
     * So with map {LIVERAMP=true, GOOGLE=true} and services {GOOGLE, INMOBI}, the result is false
     * for both true and false. LIVERAMP is required even when it is not in services, and with an
     * empty set only LIVERAMP decides.
     */
    private boolean isAllConsent(boolean isConsent, Set<ATSGDPRConsentStatus.DataProcessingService> services) {
        Boolean expected = isConsent ? true : false;

        if (mConsentStatuses == null || !expected.equals(mConsentStatuses.get(ATSGDPRConsentStatus.DataProcessingService.LIVERAMP))) {
            return false;
        }

        for (ATSGDPRConsentStatus.DataProcessingService service : services) {
            if (service != ATSGDPRConsentStatus.DataProcessingService.RAD && !expected.equals(mConsentStatuses.get(service))) {
                return false;
            }
        }

        return true;
    }

    /**
     * With GDPR not applicable this is always true; otherwise, including UNKNOWN, the map decides,
     * and a null map, absent key or null value all give false. Under the controller's default
     * status (UNKNOWN, ALL_OPT_OUT), every service reads false.
     */
    public boolean getConsentForDataProcessingService(ATSGDPRConsentStatus.DataProcessingService dataProcessingService) {
        if (mIsApplicable == ATSGDPRConsentStatus.Applicability.NO) {
            // assume consent as GDPR does not apply
            return true;
        }

        if (mConsentStatuses == null || !mConsentStatuses.containsKey(dataProcessingService)) {
            return false;
        }

        return Boolean.TRUE.equals(mConsentStatuses.get(dataProcessingService));
    }

    /**
     * Reduces the state to one of the Consent reportable strings. Applicability NO and UNKNOWN map
     * directly, while with YES the map is checked for all-true, then all-false, falling back to
     * Granular for any mix or missing entry.
     */
    public String getConsentStatusForReporting(Set<ATSGDPRConsentStatus.DataProcessingService> services) {
        if (mIsApplicable == ATSGDPRConsentStatus.Applicability.NO) {
            return ATSGDPRConsentStatus.Consent.NOT_APPLICABLE.getReportableValue();
        } else if (mIsApplicable == ATSGDPRConsentStatus.Applicability.UNKNOWN) {
            return ATSGDPRConsentStatus.Consent.UNKNOWN.getReportableValue();
        } else {
            if (isAllConsent(true, services)) {
                return ATSGDPRConsentStatus.Consent.ACCEPT_ALL.getReportableValue();
            } else if (isAllConsent(false, services)) {
                return ATSGDPRConsentStatus.Consent.DENY_ALL.getReportableValue();
            } else {
                return ATSGDPRConsentStatus.Consent.GRANULAR.getReportableValue();
            }
        }
    }

    public enum Consent {
        NOT_APPLICABLE("NotApplicable"),
        UNKNOWN("Unknown"),
        ACCEPT_ALL("AcceptAll"),
        DENY_ALL("DenyAll"),
        GRANULAR("Granular");

        private final String reportableValue;

        Consent(String reportableValue) {
            this.reportableValue = reportableValue;
        }

        public String getReportableValue() {
            return reportableValue;
        }
    }

    public ATSGDPRConsentStatus.Applicability getIsApplicable() {
        return mIsApplicable;
    }

    public enum Applicability {
        UNKNOWN,
        YES,
        NO;

        Applicability() {
        }
    }

    public enum DataProcessingService {
        GOOGLE("gvl_google"),
        LIVERAMP("gvl_liveramp"),
        INMOBI("gvl_inmobi"),
        RAD("rad"),
        UNKNOWN("unknown");

        private static final ATSGDPRConsentStatus.DataProcessingService[] AVAILABLE_DATA_PROCESSING_SERVICES =
                new ATSGDPRConsentStatus.DataProcessingService[]{
                        ATSGDPRConsentStatus.DataProcessingService.GOOGLE,
                        ATSGDPRConsentStatus.DataProcessingService.LIVERAMP,
                        ATSGDPRConsentStatus.DataProcessingService.INMOBI};
        private final String dataProcessingServiceName;

        DataProcessingService(String dataProcessingServiceName) {
            this.dataProcessingServiceName = dataProcessingServiceName;
        }

        public String getDataProcessingServiceName() {
            return this.dataProcessingServiceName;
        }

        /**
         * Looks up a service by exact, case-sensitive name, and null or empty gives UNKNOWN. Only
         * the three entries of AVAILABLE_DATA_PROCESSING_SERVICES are searched, so "gvl_google"
         * gives GOOGLE but "rad", "unknown" and "GVL_GOOGLE" all give UNKNOWN.
         */
        public static ATSGDPRConsentStatus.DataProcessingService getDataProcessingService(String name) {
            if (TextUtils.isEmpty(name)) {
                return ATSGDPRConsentStatus.DataProcessingService.UNKNOWN;
            } else {
                for (ATSGDPRConsentStatus.DataProcessingService dataProcessingService :
                        AVAILABLE_DATA_PROCESSING_SERVICES) {
                    if (dataProcessingService.getDataProcessingServiceName().equals(name)) {
                        return dataProcessingService;
                    }
                }

                return ATSGDPRConsentStatus.DataProcessingService.UNKNOWN;
            }
        }
    }
}
