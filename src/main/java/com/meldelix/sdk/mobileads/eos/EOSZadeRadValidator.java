/*
 * Checks that a zade_rad assignment carries every required variable, then rewrites its "context"
 * and "targeting" entries as JSON objects. Context is processed first, and both steps share one
 * AdValidation. If reading context marks the check invalid, the targeting step skips parsing and
 * stores an empty object. At most one failure report is sent, after both entries are written.
 */
package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

/**
 *  Validator for EOSAssignment with key zade_rad. It validates the keys mentioned in required keys
 *  and updates the context and targeting with an empty object if validation fails.
 */

public class EOSZadeRadValidator implements EOSJsonValidator {
    private static final String LOG_TAG = EOSZadeRadValidator.class.getSimpleName();

    /**
     * The first key missing in this order is the one named in the error; for example, if both
     * "serverUrl" and "targeting" are absent, the message is "serverUrl is missing".
     */
    private static final String[] REQUIRED_KEYS = new String[]{"enabled", "accountId", "serverUrl", "singleRequestMode", "context", "targeting"};

    @Override
    public AdValidation validateAndProcessJsonVariable(EOSAssignment eosAssignment, AdReportService reportService) {
        AdValidation validationCheck = validateIfRequiredKeysExist(eosAssignment);
        JSONObject jsonObject = validationCheck.isValid()? EOSAssignment.getJsonFromKey(
                eosAssignment,
                "context",
                "{}",
                reportService,
                validationCheck) : new JSONObject();
        eosAssignment.setJSONObject("context", jsonObject);

        JSONObject targetingObject = validationCheck.isValid()? EOSAssignment.getJsonFromKey(
                eosAssignment,
                "targeting",
                "{}",
                reportService,
                validationCheck) : new JSONObject();
        eosAssignment.setJSONObject("targeting", targetingObject);
        if (!validationCheck.isValid()) {
            reportService.reportFailedLoadEOSExperiment(eosAssignment.getExperiment(), eosAssignment.getVariant() , validationCheck.errorMessage);
        }
        return validationCheck;
    }

    /**
     * Only the presence of each key is checked, so a key mapped to null still passes containsKey.
     */
    private AdValidation validateIfRequiredKeysExist(EOSAssignment eosAssignment) {
        AdValidation validationCheck = new AdValidation();
        for(int i=0; i< REQUIRED_KEYS.length; i++ ){
            if (eosAssignment.getVariables().containsKey(REQUIRED_KEYS[i])) continue;
            validationCheck.errorMessage = REQUIRED_KEYS[i]+ " is missing";
            AdLog.e(LOG_TAG,String.format("Failed in validating %s assignment", "zade_rad"),
                    new Exception(validationCheck.errorMessage));
            // Stopping at the first gap keeps a single error message and a single log entry.
            break;
        }
        return validationCheck;
    }
}
