package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps information returned from an assignment against a given experiment. Contains the specific variables and json configurations
 * returned.
 */
public class EOSAssignment {

    public static final String FALSE_KEY = "false";
    public static final String TRUE_KEY = "true";

    private String mExperiment;
    private String mVariant;
    private Map<String, String> mVariables;
    /**
     * Cache of parsed objects, filled only through setJSONObject. It is kept apart from mVariables
     * and starts empty.
     */
    private Map<String, JSONObject> mJSONObjects;

    private static final String LOG_TAG = EOSAssignment.class.getSimpleName();

    public EOSAssignment(String experiment, String variant, Map<String, String> variables){
        mExperiment = experiment;
        mVariant = variant;
        mVariables = variables;
        mJSONObjects = new HashMap<String, JSONObject>();
    }


    /**
     * Helper method to get the current variable and attempt to convert to a json object.
     * If for some reason that json fails to parse it will attempt to parse the default string.  If either fail it will return null.
     */
    public static JSONObject getJsonFromKey(EOSAssignment assignment,
                                      String key,
                                      String defaultJson,
                                      AdReportService reportService,
                                      AdValidation validation) {
        // When the key is absent the default string itself comes back, so the retry below is
        // skipped and parsing is attempted only once.
        String jsonStr = assignment.getVariable(key, defaultJson);

        try {
            return new JSONObject(jsonStr);
        } catch (JSONException ex) {
            AdLog.e(LOG_TAG, "Failed to parse json with error " + ex.getLocalizedMessage(), ex);
            reportService.reportFailedLoadEOSExperiment(assignment.getExperiment(),
                    assignment.getVariant(),
                    ex.getLocalizedMessage());

            // The failure is reported even if the default then parses. errorMessage is set only
            // when no object can be built, and holds the message of the last parse that failed.
            if (!jsonStr.equals(defaultJson)) {
                try {
                    return new JSONObject(defaultJson);
                } catch (JSONException defaultEx) {
                    AdLog.e(LOG_TAG, "Failed to parse default json with error " + defaultEx.getLocalizedMessage(), defaultEx);

                    validation.errorMessage = defaultEx.getLocalizedMessage();
                }
            } else {
                validation.errorMessage = ex.getLocalizedMessage();
            }

            return null;
        }
    }

    /**
     * Helper method for validating if an assignment has been enabled.
     *
     * @return True if this assignment represents a variant where the experiement has been enabled.
     */
    public boolean eosAssignmentEnabled(){
        // A missing "enabled" variable falls back to "false", so assignments without it read as
        // disabled. The match ignores case, so "TRUE" also counts.
        return getVariable("enabled", FALSE_KEY).equalsIgnoreCase(TRUE_KEY);
    }

    /**
     * Getter method to retrieve the original string passed in for this experiment.
     */
    public String getExperiment() {
        return mExperiment;
    }

    public JSONObject getJSONObject(String key) {
        return mJSONObjects.get(key);
    }

    /**
     * Method for retrieving the variable by key for a given result.  If a variable does not exist null will be returned.
     */
    public String getVariable(String key) {
        return getVariable(key, null);
    }

    /**
     * Method for retrieving the variable by key for a given result.  If a variable does not exist the default value will be returned.
     */
    public String getVariable(String key, String defaultValue) {
        // Presence is tested rather than the value, so a key mapped to null returns null, not the
        // default. A null variables map always yields the default.
        if (this.variableExists(key)) {
            return mVariables.get(key);
        }

        return defaultValue;
    }

    /**
     * Helper method to return the map of variables associated with this assignment result.
     */
    public Map<String, String> getVariables() {
        return mVariables;
    }

    /**
     * Helper method for retreiving the variant string assinged for this result.
     */
    public String getVariant() {
        return mVariant;
    }

    /**
     * Sets the value of the given json object var key value
     */
    public void setJSONObject(String key,  JSONObject jsonObject) {
        mJSONObjects.put(key, jsonObject);
    }

    /**
     * Helper function for seeing if the variable exists.
     */
    public boolean variableExists(String key) {
        if (mVariables == null) {
            return false;
        }

        return mVariables.containsKey(key);
    }
}
