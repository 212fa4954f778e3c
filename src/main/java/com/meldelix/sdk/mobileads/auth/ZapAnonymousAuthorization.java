/*
 * Runs anonymous authentication, one instance per app id, for every caller that asks for a
 * session. The first caller in a flow starts it: if storage already holds an anonymous user id it
 * issues a token for it; otherwise it registers the device, stores the returned user id, then
 * issues a token. Callers arriving while a flow runs only queue their completion block. onResult
 * hands the single outcome to all queued blocks on the main thread and ends the flow. Storage is a
 * lazily created static shared across calls.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.MainThreadExecutor;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class ZapAnonymousAuthorization implements UserAuthProvider {

    private final static String LOG_TAG = ZapAnonymousAuthorization.class.getSimpleName();
    private final static String HTTPS_STATUS_FORBIDDEN = "403";

    private final String mAppId;

    private final List<CompletionBlock<UserSessionResult>> mCompletionBlocks = new ArrayList<>();

    /**
     * Static and created once, so the Context passed on the first getStorage call is the one used;
     * contexts passed later are ignored.
     */
    private static ZapAnonymousAuthorizationStorage sStorage;

    /**
     * Read and written only while holding this instance's lock: set by the first queued request
     * and cleared only in onResult.
     */
    private boolean mRequestInProgress = false;

    /**
     * Volatile because the issue-token completion reads it without taking the lock. It is cleared
     * when a flow starts and set once re-registration begins, which limits each flow to one
     * re-registration.
     */
    private volatile boolean mReAuthenticated = false;

    private static ZapAnonymousAuthorization sSharedInstance;

    private ZapAnonymousAuthorization(final String appId) {
        mAppId = appId;
    }

    private void clearAnonymousStorage(ZapAnonymousAuthorizationStorage storage) {
        storage.setAnonymousUserId(null);
        storage.setDeviceId(null);
    }

    /**
     * The first non-empty appId fixes the shared instance. For example, after a call with "a", a
     * call with "b" returns null and a call with "a" still returns the instance.
     */
    public static synchronized ZapAnonymousAuthorization getSharedInstance(final String appId) {
        if (TextUtils.isEmpty(appId)) {
            Log.e(LOG_TAG, "Empty appID was passed.");
            return null;
        }
        if (sSharedInstance == null) {
            sSharedInstance = new ZapAnonymousAuthorization(appId);
        }

        if (!appId.equals(sSharedInstance.mAppId)) {
            Log.e(LOG_TAG, "Cannot change ZapAnonymousAuthorization appId from "
                    + sSharedInstance.mAppId + " to " + appId + ". Returning null instead.");
            return null;
        }
        return sSharedInstance;
    }

    /*package*/ static synchronized ZapAnonymousAuthorizationStorage getStorage(Context context) {
        if (sStorage == null) {
            sStorage = new ZapAnonymousAuthorizationStorage(context);
        }
        return sStorage;
    }

    /**
     * Clearing storage before refreshDeviceId means the new registration sends the fresh device id
     * and no stale user id remains if it fails.
     */
    private void reAuthenticateUser(Executor executor, ZapAnonymousAuthorizationStorage storage) {
        // Issuing a token was forbidden; clear the anonymous session info and register the device again.
        mReAuthenticated = true;
        clearAnonymousStorage(storage);
        storage.refreshDeviceId();
        final String deviceId = storage.getDeviceId();
        callRegisterDevice(executor, deviceId, storage);
    }

    public synchronized void authenticateAnonymousUser(final Executor executor,
                                                       final Context context,
                                                       final CompletionBlock<UserSessionResult> onCompletion) {
        // The block is queued before the in-progress check, so concurrent callers all receive the
        // same result of one flow.
        mCompletionBlocks.add(onCompletion);
        if (mRequestInProgress) {
            return;
        }
        mRequestInProgress = true;
        mReAuthenticated = false;

        final ZapAnonymousAuthorizationStorage storage = getStorage(context);
        final String deviceId = storage.getDeviceId();
        final String userId = storage.getAnonymousUserId();

        if (userId != null) {
            callIssueToken(executor, userId, deviceId, storage);
        } else {
            callRegisterDevice(executor, deviceId, storage);
        }
    }

    @Override
    public synchronized void authenticateUser(final Context context,
                              final CompletionBlock<UserSessionResult> onCompletion, final UserSession userSession) {
        // The passed userSession is not used; each request goes through the anonymous flow on the
        // shared service pool.
        final Executor executor = ServiceThreadPoolExecutor.getSharedThreadPool();

        authenticateAnonymousUser(executor, context, onCompletion);
    }

    void callIssueToken(final Executor executor, final String userId, final String deviceId, final ZapAnonymousAuthorizationStorage storage) {
        final IssueTokenCall issueTokenCall = new IssueTokenCall(mAppId, userId, deviceId);
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "ZADE: starting Issue token call");
        }
        issueTokenCall.execute(executor, new CompletionBlock<IssueTokenResult>() {
            @Override
            public void onComplete(IssueTokenResult result) {
                final UserSessionResult userSessionResult = new UserSessionResult(result.getSession(), result.getErrorMessage());
                // Only the error text is checked. A message containing "403" triggers one
                // re-registration per flow; a repeated one is reported.
                if (null != userSessionResult.getErrorMessage() && userSessionResult.getErrorMessage().contains(HTTPS_STATUS_FORBIDDEN)
                        && !mReAuthenticated) {
                    reAuthenticateUser(executor, storage);
                } else {
                    onResult(userSessionResult);
                }
            }
        });
    }

    void callRegisterDevice(final Executor executor, final String deviceId, final ZapAnonymousAuthorizationStorage storage) {
        final RegisterDeviceCall registerDeviceCall = new RegisterDeviceCall(deviceId);
        registerDeviceCall.execute(executor, new CompletionBlock<RegisterDeviceResult>() {
            @Override
            public void onComplete(RegisterDeviceResult result) {
                final String userId = result.getUserId();
                if (null != userId) {
                    // Saving the user id before issuing the token lets later flows skip
                    // registration and go straight to callIssueToken.
                    storage.setAnonymousUserId(userId);
                    callIssueToken(executor, userId, deviceId, storage);
                } else {
                    onResult(new UserSessionResult(null, result.getErrorMessage()));
                }
            }
        });
    }

    /**
     * Holding the lock while posting and clearing means a block queued by
     * authenticateAnonymousUser is either served by this result or starts a new flow after
     * mRequestInProgress is reset.
     */
    void onResult(final UserSessionResult result) {
        synchronized (this) {
            for (int i = 0; i < mCompletionBlocks.size(); i++) {
                MainThreadExecutor.postResult(result, mCompletionBlocks.get(i));
            }

            mCompletionBlocks.clear();
            mRequestInProgress = false;
        }
    }

}
