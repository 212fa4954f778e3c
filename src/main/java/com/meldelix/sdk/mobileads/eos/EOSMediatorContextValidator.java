/*
 * Validates an assignment's "context" JSON variable and always writes an object back under that
 * key. The parsed value is stored when the check passes. Otherwise the failure is reported with
 * the experiment, variant and error message, and an empty fallback object is stored instead.
 */
package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

public class EOSMediatorContextValidator implements EOSJsonValidator {
    private static final String LOG_TAG = EOSMediatorContextValidator.class.getSimpleName();
    @Override
    public AdValidation validateAndProcessJsonVariable(EOSAssignment eosAssignment, AdReportService reportService) {
        AdValidation validationCheck = new AdValidation();
        JSONObject jsonObject = EOSAssignment.getJsonFromKey(
                eosAssignment,
                "context",
                "{}",
                reportService,
                validationCheck);
        // The fallback is built before the validity check so that the failure branch has an object
        // to store; the catch only logs.
        JSONObject defaultJSONObject = null;
        try {
            defaultJSONObject = new JSONObject("{}");
        } catch (JSONException e1) {
            AdLog.e(LOG_TAG, "Failed in creating default JSON Object", e1);
        }
        // validationCheck was filled in by getJsonFromKey above, so its state reflects how reading
        // "context" went.
        if (validationCheck.isValid()) {
            eosAssignment.setJSONObject("context", jsonObject);
        } else {
            reportService.reportFailedLoadEOSExperiment(eosAssignment.getExperiment(), eosAssignment.getVariant() , validationCheck.errorMessage);
            eosAssignment.setJSONObject("context", defaultJSONObject);
        }
        return validationCheck;
    }
}
