/*
 * Asks a user data client for the current user's age data and reports the outcome through the
 * inherited listener or the error path. check() makes one call on the caller's thread. A
 * successful reply becomes a small JSON object with integer status, guardian, lower and upper
 * fields. Any other reply has its status string mapped to a numeric error code. An exception
 * raised anywhere along the way is reported as code 2.
 */
package com.meldelix.services.compliance;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AmazonAgeRange extends AgeRangeBase {
    private static final String TAG = "AmazonAgeRange";
    
    /**
     * The activity is kept in the inherited field and handed to the user data client on each
     * check.
     */
    public AmazonAgeRange(Activity activity) {
        super();
        mActivity = activity;
        Log.d(TAG, "AmazonAgeRange initialized");
    }

    @Override
    public void check() {
        Log.d(TAG, "Starting Amazon GetUserAgeData API check");
        
        try {
            // Get AmazonUserDataClient and call getMyData directly
            AmazonUserDataClient amazonUserDataClient = new AmazonUserDataClient(mActivity);
            // A null result, or a failure inside the client, throws here and is reported by the
            // catch below as code 2 with the transient flag false.
            UserData userData = amazonUserDataClient.getMyData(mActivity);
            
            if ("SUCCESS".equals(userData.getResponseStatus())) {
                processSuccessResponse(userData);    
            } else {           
                // A null status also lands here; switching on it in the mapping throws
                // NullPointerException, which the catch in check() turns into code 2.
                handleErrorResponse(userData.getResponseStatus());
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Exception during Amazon GetUserAgeData API call", e);
            sendError(2, "Exception: " + e.getMessage(), false);
        }
    }

    private void handleErrorResponse(String responseStatus) {
        // Only one status is flagged as transient: INTERNAL_TRANSIENT_ERROR gives code 7 with
        // true, while APP_NOT_OWNED gives code 5 with false.
        boolean isTransient = "INTERNAL_TRANSIENT_ERROR".equals(responseStatus);
        String errorMessage = "Amazon GetUserAgeData API error: " + responseStatus;
        int errorCode = mapAmazonErrorToGoogleError(responseStatus);
        sendError(errorCode, errorMessage, isTransient);
    }

    /**
     * Any status not listed falls to the default of 2, the same code check() uses for exceptions.
     */
    private int mapAmazonErrorToGoogleError(String amazonErrorCode) {
        switch (amazonErrorCode) {
            case "PRECONDITION_NOT_MET":
                return 3;
            case "INVALID_REQUEST":
                return 4;
            case "APP_NOT_OWNED":
                return 5;
            case "FEATURE_NOT_SUPPORTED":
                return 6;
            case "INTERNAL_TRANSIENT_ERROR":
                return 7;
            default:
                return 2;
        }
    }

    private void processSuccessResponse(UserData userData) {
        // Check user status using the switch-case statement with String constants
        String userStatus = userData.getUserStatus();
        // Switching on a null String throws NullPointerException, so a missing status is routed to
        // the empty-string case instead.
        if (userStatus == null) {
            userStatus = "";
        }

       
        // Initialize values for the switch-based mapping; -1 marks an unknown value
        int googleStatus, googleGuardian, googleLower, googleUpper;
        googleGuardian = 0; // default
        // Only the SUPERVISED and CONSENT_NOT_GRANTED branches overwrite these -1 bounds, and only
        // with values the reply actually supplies.
        googleLower = -1;
        googleUpper = -1;

        switch (userStatus) {
            case "VERIFIED":
                // User is verified
                googleStatus = 100;
                googleGuardian = 1;
                break;

            case "SUPERVISED":
                // User is supervised
                googleStatus = 101;

                // Check if we have age range information for supervised users
                if (userData.getAgeLower() != null) {
                    googleLower = userData.getAgeLower();
                }
                if (userData.getAgeUpper() != null) {
                    googleUpper = userData.getAgeUpper();
                }
                break;

            case "CONSENT_NOT_GRANTED":
                // Consent not granted
                googleStatus = 1;
                googleGuardian = -1;

                // Check if we have age range information for consent not granted
                if (userData.getAgeLower() != null) {
                    googleLower = userData.getAgeLower();
                }
                if (userData.getAgeUpper() != null) {
                    googleUpper = userData.getAgeUpper();
                }
                break;

            case "UNKNOWN":
                // Unknown user
                googleStatus = 104;
                googleGuardian = -1;
                break;

            case "":
                // No status reported
                googleStatus = 104;
                googleGuardian = -1;
                break;

            // UNKNOWN, empty and unrecognized statuses all give status 104 with guardian -1 and
            // both bounds left at -1.
            default:
                // Unrecognized status
                googleStatus = 104;
                googleGuardian = -1;
                break;
        }
                
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("status", googleStatus);
        hashMap.put("guardian", googleGuardian);
        hashMap.put("lower", googleLower);
        hashMap.put("upper", googleUpper);

        // The map is serialized so the listener gets one JSON string; a VERIFIED user, for
        // example, gives status 100, guardian 1, lower -1, upper -1.
        JSONObject jsonObject = new JSONObject(hashMap);
        String jsonString = jsonObject.toString();
        mListener.onResponseReceived(jsonString);       
    }
}
