/*
 * Sends ad selection, reward validation and event upload calls to the ad server, then turns the
 * answers into listener callbacks and report events. Each path gets a session from withSession,
 * builds a call that carries its API token and runs the call on the shared thread pool. If the
 * first answer is a session error, withSession is called again with a forced refresh and the same
 * work runs a second time with isRetry true. Completions arrive on a pool thread, while listener
 * callbacks and verifyRewardGrant retries are posted to the main looper through mMainHandler.
 * uploadEvents is the only blocking path: it waits on a latch for the session.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.AdEngineResult;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.adengine.PendingCreditStorage;
import com.meldelix.sdk.mobileads.adengine.SelectAdsCall;
import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.auth.AbstractAuthCallback;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.auth.UserSession;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.service.ApiResult;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad server through {@link ApiCall}: ad selection ({@code adEngine/selectAds}), reward
 * validation ({@code adEngine/completeActivity}, {@code adEngine/verifyRewardGrant}) and event
 * upload ({@code adEngine/reportEvents}). Every call carries the session of the auth provider; an
 * answer saying the session expired refreshes it and repeats the call once.
 */
public class DefaultCacheableAdRemoteService implements AdRemoteService {
    private static final String LOG_TAG = DefaultCacheableAdRemoteService.class.getSimpleName();
    static final String COMPLETE_ACTIVITY_METHOD = "completeActivity";
    static final String VERIFY_REWARD_GRANT_METHOD = "verifyRewardGrant";
    static final String REPORT_EVENTS_METHOD = "reportEvents";

    private final AuthProvider mAuthProvider;
    private final AdConfiguration mConfiguration;
    private final int mClientId;
    private final AdTargetingParameters mInitialTargeting;
    /**
     * Context parameters the game adds at run time. Every select-ads call copies them after the
     * initial targeting and before the per-request targeting.
     */
    private final AdTargetingParameters mGlobalContext = new AdTargetingParameters();
    /**
     * Every listener callback and every delayed verify retry goes through this handler, so they
     * run on the main thread whichever thread the call completed on.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so that a select-ads call built on another thread sees the latest value given to
     * setAdEngineUrlOverride.
     */
    private volatile String mAdEngineUrlOverride;
    /**
     * Null until setReportService runs; while it is null, report() falls back to NO_REPORTS.
     */
    private volatile AdReportService mReportService;
    /**
     * Set by start. While it is null, selectAds fails at once as Offline and the reward calls need
     * a context argument.
     */
    private volatile Context mContext;

    public DefaultCacheableAdRemoteService(AuthProvider authProvider, AdConfiguration configuration, int clientId,
                                           AdTargetingParameters initialTargeting, String adEngineUrlOverride) {
        mAuthProvider = authProvider;
        mConfiguration = configuration;
        mClientId = clientId;
        mInitialTargeting = initialTargeting;
        mAdEngineUrlOverride = adEngineUrlOverride;
    }

    @Override
    public void start(Context context, AdsDelegate delegate, ClientConfigOptions options) {
        // Keeps the application context rather than the one passed in, so no activity is held. The
        // delegate and options are not used here.
        mContext = context.getApplicationContext();
    }

    @Override
    public void setAdsDelegate(AdsDelegate delegate) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void setReportService(AdReportService reportService) {
        mReportService = reportService;
    }

    @Override
    public void addGlobalContextParameter(String key, AdTargetingValue value) {
        mGlobalContext.add(key, value);
    }

    @Override
    public void removeGlobalContextParameter(String key) {
        mGlobalContext.remove(key);
    }

    @Override
    public void removeAllGlobalContextParameters() {
        mGlobalContext.removeAll();
    }

    @Override
    public void setAdEngineUrlOverride(String urlOverride) {
        mAdEngineUrlOverride = urlOverride;
    }

    // ---------------------------------------------------------------------------------------
    // selectAds

    @Override
    public void selectAds(final List<String> slotNames, final String requestId, final AdTargetingParameters localTargeting,
                          final int maxLineItems, final SelectAdsListener listener) {
        // Taken before the session lookup, so every duration reported for this request, including
        // a retry, counts from here.
        final long startMs = System.currentTimeMillis();
        // Without start there is no context to build the call with. The failure still goes through
        // failSelectAds, so the listener gets one empty result per slot.
        if (mContext == null) {
            failSelectAds(slotNames, requestId, startMs, 0, AdEvent.FailedSelectAdsCause.Offline, "Remote service not started", listener);
            return;
        }
        // isRetry is false on this first pass because withSession hands its forceRefresh flag to
        // run.
        withSession(false, new SessionTask() {
            @Override
            public void run(UserSession session, boolean isRetry) {
                sendSelectAds(session, isRetry, slotNames, requestId, localTargeting, maxLineItems, listener, startMs);
            }

            @Override
            public void fail(String message) {
                // The session could not be obtained at all. This is reported as AuthException with
                // zero server time.
                failSelectAds(slotNames, requestId, startMs, 0, AdEvent.FailedSelectAdsCause.AuthException, message, listener);
            }
        });
    }

    private void sendSelectAds(final UserSession session, final boolean isRetry, final List<String> slotNames,
                               final String requestId, final AdTargetingParameters localTargeting, final int maxLineItems,
                               final SelectAdsListener listener, final long startMs) {
        final SelectAdsCall call = new SelectAdsCall(mContext, slotNames, requestId, mClientId);
        call.setToken(session.getApiToken());
        // Targeting is copied in three layers: the constructor's initial targeting, then the
        // global context, then this request's own targeting.
        if (mInitialTargeting != null) {
            call.copyContextParameters(mInitialTargeting.toJSON());
        }
        call.copyContextParameters(mGlobalContext.toJSON());
        if (localTargeting != null) {
            call.copyContextParameters(localTargeting.toJSON());
        }
        // Zero or a negative value means no cap, and the parameter is left out.
        if (maxLineItems > 0) {
            call.setContextParameter(SelectAdsCall.SelectAdsContextParameter.MaxWaterfallLineItems, maxLineItems);
        }
        call.setAdEngineURLOverride(mAdEngineUrlOverride);
        // Time from the request start, including the session lookup, until the call goes to the
        // pool. For example, a start at 0 ms and execute at 15 ms gives 15.
        final long prepareMs = System.currentTimeMillis() - startMs;
        call.execute(ServiceThreadPoolExecutor.getSharedThreadPool(), new CompletionBlock<SelectAdsResult>() {
            @Override
            public void onComplete(SelectAdsResult result) {
                // Server time excludes preparation: finishing at 215 ms with prepareMs 15 gives
                // 200. On a retry startMs is the original value, so prepareMs also covers the
                // first call and the refresh, and this value covers only the resent call.
                long selectAdsMs = System.currentTimeMillis() - startMs - prepareMs;
                // Only the first answer may trigger a refresh. The resent call passes isRetry
                // true, so a second session error falls through and fails through causeOf as
                // AuthException or AuthExpired.
                if (isSessionError(result) && !isRetry) {
                    withSession(true, new SessionTask() {
                        @Override
                        public void run(UserSession refreshed, boolean retry) {
                            sendSelectAds(refreshed, true, slotNames, requestId, localTargeting, maxLineItems, listener, startMs);
                        }

                        @Override
                        public void fail(String message) {
                            // A refresh that fails after a session-error answer is reported as
                            // AuthExpired, unlike the AuthException used when the first lookup
                            // fails.
                            failSelectAds(slotNames, requestId, startMs, 0, AdEvent.FailedSelectAdsCause.AuthExpired, message, listener);
                        }
                    });
                    return;
                }
                // Any other answer without data, including an HTTP error, is a failure whose cause
                // causeOf derives from the result.
                if (!result.hasData()) {
                    failSelectAds(slotNames, requestId, startMs, selectAdsMs, causeOf(result), result.getErrorMessage(), listener);
                    return;
                }
                report().reportSelectAdsCompleted(slotNames, requestId, System.currentTimeMillis() - startMs, selectAdsMs, 0, prepareMs, 0);
                // Hands on the server's slot map as returned; deliver moves the callback to the
                // main thread.
                deliver(listener, slotNames, requestId, result.getAds());
            }

            @Override
            public boolean runOnBackgroundThread() {
                return true;
            }
        });
    }

    private void failSelectAds(List<String> slotNames, String requestId, long startMs, long selectAdsMs,
                               AdEvent.FailedSelectAdsCause cause, String message, SelectAdsListener listener) {
        AdLog.w(LOG_TAG, "selectAds " + slotNames + " failed: " + message);
        // Passing the caller's selectAdsMs keeps the server time when the call got an answer, and
        // zero when it never reached the server.
        report().reportSelectAdsFailed(slotNames, requestId, System.currentTimeMillis() - startMs, selectAdsMs, 0, 0, cause, message);
        Map<String, AdSlotResult> results = new HashMap<>();
        // Builds one entry per requested slot with an empty ad list, so the listener sees every
        // slot it asked for. A slot name given twice gets a single map entry.
        for (String slotName : slotNames) {
            AdSlotResult slotResult = new AdSlotResult();
            slotResult.adSlotName = slotName;
            slotResult.requestId = requestId;
            // Falls back to the cause's own string when there is no message text.
            slotResult.errorMessage = message != null ? message : cause.causeString;
            slotResult.ads = new ArrayList<>();
            results.put(slotName, slotResult);
        }
        deliver(listener, slotNames, requestId, results);
    }

    /**
     * The checks run in this order, so a result that carries both auth errors counts as
     * AuthException.
     */
    private static AdEvent.FailedSelectAdsCause causeOf(ApiResult result) {
        if (result.hasCoreAuthExceptionError()) {
            return AdEvent.FailedSelectAdsCause.AuthException;
        }
        if (result.hasAuthSessionExpiredError()) {
            return AdEvent.FailedSelectAdsCause.AuthExpired;
        }
        SimpleHttpResponse response = result.getHttpResponse();
        // No response, or a negative status, means the request never got an HTTP answer, so it
        // counts as Offline.
        if (response == null || response.getStatusCode() < 0) {
            return AdEvent.FailedSelectAdsCause.Offline;
        }
        // For example, 503 gives Http, while a 200 whose body had no usable data gives
        // InvalidData.
        return response.getStatusCode() >= 300 ? AdEvent.FailedSelectAdsCause.Http : AdEvent.FailedSelectAdsCause.InvalidData;
    }

    private void deliver(final SelectAdsListener listener, final List<String> slotNames, final String requestId,
                         final Map<String, AdSlotResult> results) {
        // A null listener still gets the reports its callers send; only the delivery is skipped.
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSelectAdsComplete(slotNames, requestId, results);
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Rewards

    @Override
    public void completeActivity(Context context, final IncentivizedCredit credit, final CompleteActivityListener listener) {
        // The caller's context is preferred; the one stored by start is the fallback when none is
        // passed. The credit must not be null, because it is read before any check.
        final Context appContext = context != null ? context.getApplicationContext() : mContext;
        // Reported before the context check, so even the NotStarted failure below has a matching
        // start report.
        report().reportActivityRewardValidationStarted(credit.getAdSlotName(), credit.getImpressionId());
        if (appContext == null) {
            completeActivityFailed(credit, listener, "NotStarted", "Remote service not started");
            return;
        }
        withSession(false, new SessionTask() {
            @Override
            public void run(UserSession session, boolean isRetry) {
                sendCompleteActivity(appContext, session, isRetry, credit, listener);
            }

            @Override
            public void fail(String message) {
                // Failure codes are plain strings: NotStarted, AuthException, AuthExpired, or the
                // server's own error type.
                completeActivityFailed(credit, listener, "AuthException", message);
            }
        });
    }

    private void sendCompleteActivity(final Context context, UserSession session, final boolean isRetry,
                                      final IncentivizedCredit credit, final CompleteActivityListener listener) {
        // completeActivity sends no vic and attempt 0; only verifyRewardGrant fills them in.
        RewardCall call = new RewardCall(context, COMPLETE_ACTIVITY_METHOD, mClientId, credit, null, 0);
        call.setToken(session.getApiToken());
        call.execute(ServiceThreadPoolExecutor.getSharedThreadPool(), new CompletionBlock<AdEngineResult>() {
            @Override
            public void onComplete(AdEngineResult result) {
                // The same single refresh as selectAds. A second session error reaches the reward
                // check below and fails with the server's error type.
                if (isSessionError(result) && !isRetry) {
                    withSession(true, new SessionTask() {
                        @Override
                        public void run(UserSession refreshed, boolean retry) {
                            sendCompleteActivity(context, refreshed, true, credit, listener);
                        }

                        @Override
                        public void fail(String message) {
                            completeActivityFailed(credit, listener, "AuthExpired", message);
                        }
                    });
                    return;
                }
                // Success needs a JSON object body that holds a reward object; any other data
                // shape counts as a failure.
                JSONObject data = result.getData() instanceof JSONObject ? (JSONObject) result.getData() : null;
                JSONObject rewardJson = data != null ? data.optJSONObject("reward") : null;
                if (rewardJson == null) {
                    // Passes on the server's error type and message when present, or else
                    // InvalidData and a fixed text.
                    String code = result.getErrorType() != null ? result.getErrorType() : "InvalidData";
                    String message = result.getErrorMessage() != null ? result.getErrorMessage() : "No reward in the answer";
                    completeActivityFailed(credit, listener, code, message);
                    return;
                }
                // Missing reward fields become null rather than empty strings.
                final IncentivizedReward reward = new IncentivizedReward(rewardJson.optString("type", null),
                        rewardJson.optString("value", null), rewardJson.optString("validity", null),
                        rewardJson.optString("validitySignature", null));
                // Only a validated reward removes the credit from the pending credit storage;
                // failures leave the storage untouched.
                PendingCreditStorage.getSharedStorage(context).removePendingCredit(credit);
                report().reportActivityRewardValidationSuccess(credit.getAdSlotName(), credit.getImpressionId());
                if (listener != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCompleteActivitySuccess(reward);
                        }
                    });
                }
            }

            @Override
            public boolean runOnBackgroundThread() {
                return true;
            }
        });
    }

    private void completeActivityFailed(IncentivizedCredit credit, final CompleteActivityListener listener,
                                        final String code, final String message) {
        // Every failure path reports once and, when there is a listener, posts the code and
        // message to the main thread.
        report().reportActivityRewardValidationFailed(credit.getAdSlotName(), credit.getImpressionId());
        if (listener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCompleteActivityFailure(code, message);
                }
            });
        }
    }

    /** Tells the server the creative granted its reward; retried on failure up to the validation retry limit. */
    @Override
    public void verifyRewardGrant(final Context context, final IncentivizedCredit credit, final String vic, final int attempt) {
        // Returns silently when there is no context or no credit, so no retry is scheduled either.
        final Context appContext = context != null ? context.getApplicationContext() : mContext;
        if (appContext == null || credit == null) {
            return;
        }
        withSession(false, new SessionTask() {
            @Override
            public void run(UserSession session, boolean isRetry) {
                // Keeps this task so that a session-error answer can run it again through
                // withSession(true, self). That run gets isRetry true and rebuilds the call with
                // the refreshed token.
                final SessionTask self = this;
                RewardCall call = new RewardCall(appContext, VERIFY_REWARD_GRANT_METHOD, mClientId, credit, vic, attempt);
                call.setToken(session.getApiToken());
                call.execute(ServiceThreadPoolExecutor.getSharedThreadPool(), new CompletionBlock<AdEngineResult>() {
                    @Override
                    public void onComplete(AdEngineResult result) {
                        if (isSessionError(result) && !isRetry) {
                            withSession(true, self);
                            return;
                        }
                        // An answer with data ends the chain. No answer, an error or a second
                        // session error schedules the next attempt.
                        if (!result.hasData()) {
                            retryVerifyRewardGrant(appContext, credit, vic, attempt, result.getErrorMessage());
                        }
                    }

                    @Override
                    public boolean runOnBackgroundThread() {
                        return true;
                    }
                });
            }

            @Override
            public void fail(String message) {
                // A session that cannot be obtained also counts as a failed attempt.
                retryVerifyRewardGrant(appContext, credit, vic, attempt, message);
            }
        });
    }

    private void retryVerifyRewardGrant(final Context context, final IncentivizedCredit credit, final String vic,
                                        final int attempt, String message) {
        // attempt counts from 0. With a limit of 3, attempts 0, 1 and 2 are sent, and when attempt
        // 2 fails the code gives up because 2 + 1 >= 3.
        if (attempt + 1 >= mConfiguration.getIncentivizedCreditValidationRetryLimit()) {
            AdLog.w(LOG_TAG, "verifyRewardGrant gave up for " + credit.getImpressionId() + ": " + message);
            return;
        }
        // Exponential back-off. With an initial delay of 2 s and a base of 2, a failed attempt 0
        // waits 2 s and a failed attempt 1 waits 4 s.
        double delaySeconds = mConfiguration.getIncentivizedCreditValidationInitialDelayInSeconds()
                * Math.pow(mConfiguration.getIncentivizedCreditValidationRetryDelayBase(), attempt);
        // Posted to the main looper; the cast to long truncates fractional milliseconds.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                verifyRewardGrant(context, credit, vic, attempt + 1);
            }
        }, (long) (delaySeconds * 1000));
    }

    /** adEngine completeActivity / verifyRewardGrant: the ad engine's parameters plus the credit (and vic, attempt). */
    static final class RewardCall extends AdEngineMethodCall<AdEngineResult> {
        private final IncentivizedCredit mCredit;
        private final String mVic;
        private final int mAttempt;

        RewardCall(Context context, String method, int clientId, IncentivizedCredit credit, String vic, int attempt) {
            super(context, method, clientId);
            mCredit = credit;
            mVic = vic;
            mAttempt = attempt;
        }

        @Override
        public JSONObject getParameters() throws JSONException {
            // Starts from the ad engine's base parameters and adds the credit as JSON.
            JSONObject parameters = super.getParameters();
            parameters.put("credit", mCredit.toJson());
            // vic is left out when null, as it always is for completeActivity.
            if (mVic != null) {
                parameters.put("vic", mVic);
            }
            // attempt is always sent; it is 0 for completeActivity.
            parameters.put("attempt", mAttempt);
            return parameters;
        }

        @Override
        public AdEngineResult createResult(SimpleHttpResponse response) {
            return new AdEngineResult(response);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Events

    /**
     * Blocks while the session is fetched and the events are sent; call it off the main thread.
     * An answer saying the session expired refreshes it and sends once more.
     */
    @Override
    public boolean uploadEvents(List<AdEvent> events) {
        // A null session (no provider, an auth failure or a 30 s timeout) still sends the events,
        // just without a token.
        UserSession session = awaitSession(false);
        ApiResult result = sendEvents(session, events);
        // Resent once with a forced refresh. A second session error is not retried, and the upload
        // returns false.
        if (isSessionError(result)) {
            result = sendEvents(awaitSession(true), events);
        }
        if (!result.hasData()) {
            AdLog.d(LOG_TAG, "Event upload failed: " + result.getErrorMessage());
        }
        // True only when the server answered with data. The events are not kept here, so retrying
        // them is up to the caller.
        return result.hasData();
    }

    private ApiResult sendEvents(UserSession session, List<AdEvent> events) {
        ReportEventsCall call = new ReportEventsCall(mClientId, events);
        if (session != null) {
            call.setToken(session.getApiToken());
        }
        // Runs on the calling thread, unlike the pool-based calls above.
        return call.executeSynchronously();
    }

    /** The provider's session (refreshed when forced or expired), waiting up to 30 s; null without one. */
    private UserSession awaitSession(boolean forceRefresh) {
        // A one-element array, so the anonymous callback can hand the session back to this thread.
        final UserSession[] session = new UserSession[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        withSession(forceRefresh, new SessionTask() {
            @Override
            public void run(UserSession userSession, boolean isRetry) {
                session[0] = userSession;
                done.countDown();
            }

            @Override
            public void fail(String message) {
                // A failure releases the latch at once and leaves the slot null.
                done.countDown();
            }
        });
        try {
            // If neither callback arrives within 30 s, the wait ends and null is returned; a late
            // callback only writes into the unused array.
            done.await(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns whatever session has arrived so far,
            // possibly null.
            Thread.currentThread().interrupt();
        }
        return session[0];
    }

    /** adEngine reportEvents: {"clientId", "events": [event JSON...]} gives {"received": n}. */
    static final class ReportEventsCall extends ApiCall<ApiResult> {
        private final int mClientId;
        private final List<AdEvent> mEvents;

        ReportEventsCall(int clientId, List<AdEvent> events) {
            // Targets the production ad engine plugin with the reportEvents method.
            super(AdEngineMethodCall.AdEnginePlugin.PRODUCTION, REPORT_EVENTS_METHOD);
            mClientId = clientId;
            mEvents = events;
        }

        @Override
        public ApiResult createResult(SimpleHttpResponse response) {
            return new ApiResult(response);
        }

        @Override
        public JSONObject getParameters() throws JSONException {
            JSONObject parameters = new JSONObject();
            parameters.put("clientId", mClientId);
            JSONArray events = new JSONArray();
            // Events are serialized in list order; an empty list sends an empty array.
            for (AdEvent event : mEvents) {
                events.put(event.toJSONObject());
            }
            parameters.put("events", events);
            return parameters;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Session

    private interface SessionTask {
        /**
         * isRetry is the forceRefresh flag that withSession was given, so it is true only for a
         * run after a forced refresh.
         */
        void run(UserSession session, boolean isRetry);

        void fail(String message);
    }

    private void withSession(final boolean forceRefresh, final SessionTask task) {
        // With no provider the task fails at once on the caller's thread, so awaitSession's latch
        // is released without waiting.
        if (mAuthProvider == null) {
            task.fail("No auth provider");
            return;
        }
        // The refresh flag goes both to the callback and to the call; the provider decides which
        // thread the callback runs on.
        mAuthProvider.initializeUserSession(new AbstractAuthCallback(forceRefresh) {
            @Override
            public void onSuccess(UserSession session) {
                task.run(session, forceRefresh);
            }

            @Override
            public void onError(String errorMessage) {
                task.fail(errorMessage);
            }
        }, forceRefresh);
    }

    private static boolean isSessionError(ApiResult result) {
        // Either auth error triggers the single refresh, whichever one the server returned.
        return result.hasAuthSessionExpiredError() || result.hasCoreAuthExceptionError();
    }

    private AdReportService report() {
        // Read once into a local, so a concurrent setReportService cannot change the value between
        // the null check and the return.
        AdReportService reportService = mReportService;
        return reportService != null ? reportService : NO_REPORTS;
    }

    /** Used until the report service is set: reports go nowhere. */
    private static final AdReportService NO_REPORTS = (AdReportService) java.lang.reflect.Proxy.newProxyInstance(
            AdReportService.class.getClassLoader(), new Class<?>[]{AdReportService.class},
            (proxy, method, args) -> null);
}
