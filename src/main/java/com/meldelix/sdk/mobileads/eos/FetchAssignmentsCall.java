/*
 * Builds the JSON request body for the optimize plugin's v3 assignments call and wraps the HTTP
 * response in a FetchAssignmentsResult. The constructor fixes the player, client, attribute maps
 * and experiment names. getParameters reads those values together with the class-wide environment
 * string. setEOSEnvironment must therefore run before a request is built if the chosen environment
 * is to be sent. Because that string is static, one call to setEOSEnvironment affects every
 * instance, including ones built earlier.
 */
package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchAssignmentsCall extends ApiCall<FetchAssignmentsResult> {

    private static final String LOG_TAG = FetchAssignmentsCall.class.getSimpleName();
    private static final String PLUGIN = "optimize";
    private static final String METHOD = "assignments";
    private static final String VERSION = "v3";

    private final String mPlayerId;
    private final int mClientId;
    private final Map<String, String> mMonetizeAttributes;
    private final Map<String, Object> mZadeAttributes;
    private final List<String> mExperiments;

    /**
     * Shared by all instances. The empty string leaves the environment field out of the request,
     * which the setter's log message calls the production default.
     */
    private static String mEOSEnvironment = "";

    /**
     * Fetch Assignment api implementation
     */
    public FetchAssignmentsCall(ApiToken apiToken,
                                String overrideAppId,
                                String playerId,
                                int clientId,
                                Map<String, String> monetizeAttributes,
                                Map<String, Object> zadeAttributes,
                                List<String> experiments){

        super(PLUGIN, METHOD, VERSION);
        setToken(apiToken);
        mPlayerId = playerId;
        mClientId = clientId;
        mMonetizeAttributes = monetizeAttributes;
        mZadeAttributes = zadeAttributes;
        mExperiments = experiments;
        setOverrideAppId(overrideAppId);
    }

    /**
     * Sets the EOS environment sent with the request. A null value defaults to production.
     * @param environmentType production, staging or development
     */
    static public void setEOSEnvironment(EosEnvironmentType environmentType){

        // A null argument resets to the empty string instead of keeping the previous value, so
        // passing null after STAGING drops the environment field again.
        if(null != environmentType) {
            mEOSEnvironment = environmentType.getEosEnvironmentType();
        } else {
            AdLog.w(LOG_TAG, "Invalid environment parameter. Defaulting to production");
            mEOSEnvironment = "";
        }
    }


    @Override
    public FetchAssignmentsResult createResult(SimpleHttpResponse response) {
        return new FetchAssignmentsResult(response);
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject parameterObj = new JSONObject();
        parameterObj.put(FetchAssignmentsParameterKey.PlayerId, mPlayerId);
        // The same player id is sent twice, under both the playerId and zid keys.
        parameterObj.put(FetchAssignmentsParameterKey.ZID, mPlayerId);
        parameterObj.put(FetchAssignmentsParameterKey.ClientId, mClientId);

        // Both attribute maps are flattened into one object with every key prefixed, so a monetize
        // key level is sent as request.custom.level.
        JSONObject mergedAttributesObj = new JSONObject();
        if (mMonetizeAttributes != null) {
            for (String key : mMonetizeAttributes.keySet()) {
                mergedAttributesObj.put(FetchAssignmentsParameterKey.AttributesKeyPrefix + key, mMonetizeAttributes.get(key));
            }
        }

        // Zade attributes are written after monetize ones, so when both maps hold the same key the
        // zade value replaces the monetize value.
        if (mZadeAttributes != null) {
            for (String key : mZadeAttributes.keySet()) {
                mergedAttributesObj.put(FetchAssignmentsParameterKey.AttributesKeyPrefix + key, mZadeAttributes.get(key));
            }
        }

        // An empty merged object is left out entirely rather than sent as an empty attributes
        // object.
        if (mergedAttributesObj.length() > 0) {
            parameterObj.put(FetchAssignmentsParameterKey.Attributes, mergedAttributesObj);
        }

        JSONArray experimentsArray = new JSONArray();
        // Each experiment name becomes its own object, e.g. ["a","b"] is sent as
        // [{"experiment":"a"},{"experiment":"b"}]. With a null or empty list the assignments key
        // is omitted.
        if (mExperiments != null && mExperiments.size() > 0){
            for (String experiment : mExperiments){
                JSONObject experimentObject = new JSONObject();
                experimentObject.put(FetchAssignmentsParameterKey.Experiment, experiment);
                experimentsArray.put(experimentObject);
            }
            parameterObj.put(FetchAssignmentsParameterKey.Assignments, experimentsArray);
        }

        if (!mEOSEnvironment.equals("")){
            parameterObj.put(FetchAssignmentsParameterKey.EOSEnvironment, mEOSEnvironment);
        }

        return parameterObj;
    }

    /**
     * Parameter Keys expected by the fetch Assignments remote resource
     */
    interface FetchAssignmentsParameterKey {

        String AppId = "app-id";
        String PlayerId = "playerId";
        String ZID = "zid";
        String ClientId = "clientId";
        String Experiment = "experiment";
        String Assignments = "assignments";
        String Attributes = "attributes";
        /**
         * Prepended by getParameters to every key from both attribute maps.
         */
        String AttributesKeyPrefix = "request.custom.";
        String EOSEnvironment = "environment";
    }

    /**
     * The string each constant carries is the exact value getParameters sends under the
     * environment key.
     */
    static public enum EosEnvironmentType {

        PRODUCTION("production"),
        STAGING("staging"),
        DEVELOPMENT("development");

        private final String eosEnvironmentType;

        private EosEnvironmentType(String eosEnvironmentType) {
            this.eosEnvironmentType = eosEnvironmentType;
        }

        public String getEosEnvironmentType(){
            return this.eosEnvironmentType;
        }
    }

}
