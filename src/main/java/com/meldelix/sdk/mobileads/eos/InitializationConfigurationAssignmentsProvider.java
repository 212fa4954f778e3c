/*
 * Supplies experiment assignments from a JSON initialization configuration already in hand, with
 * no network call. start turns the entry for each requested experiment into an EOSAssignment and
 * stores it in a map keyed by experiment name. It then drops the configuration and hands that map
 * to the listener on the shared thread pool. getAssignment, getAssignments and
 * validateEOSAssignments all read the same map, so they only see assignments after start has run.
 */
package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InitializationConfigurationAssignmentsProvider implements AssignmentsProvider {

    private static final String LOG_TAG = InitializationConfigurationAssignmentsProvider.class.getSimpleName();
    private static final String VARIANT = "variant";

    /**
     * Filled only by start. The listener, getAssignments and getAssignment all receive this same
     * map object.
     */
    final private Map<String, EOSAssignment> mAssignments = new HashMap<>();
    private JSONObject initConfigurations;

    /**
     * Constructor to accept the Initialization configuration
     *
     * @param initConfigurations Initialization configuration to be used
     */
    public InitializationConfigurationAssignmentsProvider(JSONObject initConfigurations) {
        this.initConfigurations = initConfigurations;
    }


    /**
     * Helper method for raising the results of the fetch on a background thread.
     */
    private void raiseEventOnBackgroundThread(final FetchAssignmentsListener listener) {
        if (listener != null) {
            // The listener is called from a pool thread, not the thread that called start.
            ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {

                public void run() {
                    listener.onFetchAssignmentsComplete(mAssignments);
                }
            });
        }
    }

    @Override
    public EOSAssignment getAssignment(String experimentName) {
        if(mAssignments.containsKey(experimentName)){
            return mAssignments.get(experimentName);
        }
        return null;
    }

    @Override
    public Map<String, EOSAssignment> getAssignments(){

        return mAssignments;
    }

    @Override
    public void start(AssignmentsProviderParameters assignmentsProviderParameters){

        // Parameters, their experiment list and the configuration must all be non-null. Otherwise
        // nothing is parsed, an error is logged and the listener is never called.
        if(assignmentsProviderParameters != null &&
                assignmentsProviderParameters.getExperiments() != null &&
                initConfigurations != null){
            for(String experiment: assignmentsProviderParameters.getExperiments()){
                try {
                    // Each experiment name must map to an object holding a variant string. If
                    // either is missing, the JSONException skips only that experiment and the loop
                    // goes on with the rest.
                    JSONObject jsonResult = initConfigurations.getJSONObject(experiment);
                    String variant = jsonResult.getString(VARIANT);

                    Iterator<String> keys = jsonResult.keys();
                    Map<String, String> assignmentVars = new HashMap<String, String>();

                    // Every key of the experiment object, the variant key included, is copied into
                    // the variables map, each value read with getString.
                    while(keys.hasNext()) {
                        String currentKey = keys.next();
                        assignmentVars.put(currentKey, jsonResult.getString(currentKey));
                    }
                    mAssignments.put(experiment, new EOSAssignment(experiment, variant, assignmentVars));
                } catch (JSONException e) {
                    final String errorMsg = String.format("Exception parsing FetchAssignmentResult for %s", experiment);
                    AdLog.w(LOG_TAG, errorMsg);
                }
            }
            // Dropping the configuration makes start effective once. A second call finds it null,
            // logs an error and does not notify its listener.
            initConfigurations = null;
            raiseEventOnBackgroundThread(assignmentsProviderParameters.getListener());
        } else {
            AdLog.e(LOG_TAG, "Unable to process InitAdEOS due to null initConfigurations.");
        }
    }

    @Override
    public void validateEOSAssignments(AdReportService reportService){
        for(Map.Entry<String, EOSAssignment> assignment : mAssignments.entrySet()){

            // Validators are looked up by experiment name. An assignment with no matching
            // validator is only logged and left unprocessed.
            EOSJsonValidator eosJsonValidator = eosValidators.get(assignment.getKey());

            if(null != eosJsonValidator){
                eosJsonValidator.validateAndProcessJsonVariable(assignment.getValue(), reportService);
            } else {
                final String errorMsg = String.format("Validator for EOSAssignment %s is not implemented", assignment.getKey());
                AdLog.w(LOG_TAG, errorMsg);
            }
        }
    }

}
