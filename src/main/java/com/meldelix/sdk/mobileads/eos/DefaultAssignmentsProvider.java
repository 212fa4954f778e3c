/*
 * Fetches experiment assignments for a player and passes them to a listener. start stores the
 * listener from the parameters and begins fetchAssignments. That method initializes a user session
 * through the auth provider and then asks EOSService for the assignments. If the result reports an
 * expired session or a core auth error, the fetch runs once more with anonAuthRefreshed true, and
 * that second result is reported whatever it holds. The fetched map stays in a field read by
 * getAssignment, getAssignments and validateEOSAssignments, so these see null until a fetch result
 * has arrived.
 */
package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.auth.AbstractAuthCallback;
import com.meldelix.sdk.mobileads.auth.UserSession;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

public class DefaultAssignmentsProvider implements AssignmentsProvider {

    private static final String LOG_TAG = "DefaultAssignmentsProvider";
    private EOSService service = new EOSService();
    /**
     * Null until the first fetch result arrives; each result replaces it, including a result that
     * still carried an auth error after the retry.
     */
    private Map<String, EOSAssignment> assignments;
    private FetchAssignmentsListener fetchAssignmentsListener;

    /**
     * Initializes the user session and fetches the assignments, retrying once with a refreshed
     * anonymous auth when the session has expired.
     */
    private void fetchAssignments(final AssignmentsProviderParameters params,
                    final boolean anonAuthRefreshed, final String previousAuthToken) {
        params.getAuthProvider().initializeUserSession(new AbstractAuthCallback(anonAuthRefreshed) {
            @Override
            public void onSuccess(final UserSession userSession) {
                service.fetchAssignments(userSession.getApiToken(), params.getAppId(),
                                params.getPlayerId(), params.getClientId(),
                                params.getGameAttributes(), params.getZadeAttributes(),
                                params.getExperiments(), new CompletionBlock<FetchAssignmentsResult>() {
                                    @Override
                                    public void onComplete(FetchAssignmentsResult obj) {
                                        // Trace: start calls with anonAuthRefreshed false, and an
                                        // expired-session result goes to the last branch, which
                                        // repeats the call with true. That second result always
                                        // reaches one of the first two branches and is reported,
                                        // so one start runs at most two fetches.
                                        if (!obj.hasAuthSessionExpiredError() &&
                                                        !obj.hasCoreAuthExceptionError()) {
                                            assignments = obj.getAssignments();
                                            raiseEvent();
                                        } else if (anonAuthRefreshed) {
                                            // Already retried with a refreshed auth, report the result.
                                            assignments = obj.getAssignments();
                                            raiseEvent();
                                        } else {
                                            // The current session's auth token is handed to the
                                            // retry as previousAuthToken.
                                            fetchAssignments(params, true, userSession.getAuthToken());
                                        }
                                    }
                                });
            }

            @Override
            public void onError(String errorMessage) {
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, String.format("Auth initialize session Error: %s", errorMessage));
                }
                // A session error still notifies the listener, with whatever assignments are held
                // (null before any fetch), so a failed start is reported like a finished one.
                raiseEvent();
            }

        }, false);

    }

    private void raiseEvent() {
        // The listener is optional; without one the result is only stored in the field.
        if (fetchAssignmentsListener != null) {
            fetchAssignmentsListener.onFetchAssignmentsComplete(assignments);
        }
    }

    @Override
    public EOSAssignment getAssignment(String name) {
        // Null is returned both before any fetch has completed and when no assignment has this
        // name.
        if (assignments != null && assignments.containsKey(name)) {
            return assignments.get(name);
        }
        return null;
    }

    @Override
    public Map<String, EOSAssignment> getAssignments() {
        return assignments;
    }

    @Override
    public void start(final AssignmentsProviderParameters params) {
        // Both the params and their auth provider are required; otherwise only an error is logged,
        // no fetch starts and no listener event is raised.
        if (params != null && params.getAuthProvider() != null) {
            fetchAssignmentsListener = params.getListener();
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, String.format("Fetching initializing auth session"));
            }
            fetchAssignments(params, false, null);
        } else {
            AdLog.e(LOG_TAG, "Unable to start AdEOS due to null values.");
        }
    }

    @Override
    public void validateEOSAssignments(AdReportService adReportService) {
        if (assignments == null) {
            AdLog.e(LOG_TAG, "Unable to validate EOSAssignemtns due to null assignments.");
            return;
        }
        for (Map.Entry<String, EOSAssignment> entry : assignments.entrySet()) {
            // Each assignment is matched to a validator by its name; an assignment with no
            // validator only logs a warning, and the loop goes on to the rest.
            EOSJsonValidator validator = eosValidators.get(entry.getKey());
            if (validator != null) {
                validator.validateAndProcessJsonVariable(entry.getValue(), adReportService);
            } else {
                String errorString = String.format("Validator for EOSAssignment %s is not implemented",
                                                    entry.getKey());
                AdLog.w(LOG_TAG, errorString);
            }
        }

    }
}
