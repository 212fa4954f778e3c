package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.concurrent.CountDownLatch;

/**
 * A handler for messages that triggers an auth refresh.
 */
public class AuthHandler extends Handler {
    /** Log tag */
    private static final String LOG_TAG = AuthHandler.class.getSimpleName();

    /**
     * The handler and its blocking wait run on the given looper. Both shown providers deliver
     * results on the main thread, so this looper must not be the main looper, or the wait never
     * returns. Only the application context is kept.
     */
    public AuthHandler(AuthHandlerContext authHandlerContext) {
        super(authHandlerContext.mLooper);
        mContext = authHandlerContext.mContext.getApplicationContext();
        mProvider = authHandlerContext.mAuthProvider;
        mAdsDelegate = authHandlerContext.mAdsDelegate;
    }

    /** Message to refresh the auth token */
    private static final int MSG_REFRESH_TOKEN = 1;

    /** Message to shutdown the handler */
    private static final int MSG_SHUTDOWN = 0;

    /** Environment in which this is running */
    private final Context mContext;

    /** The provider for the user auth */
    private UserAuthProvider mProvider;

    /** The current user session */
    private UserSession mUserSession;

    /** The ads delegate */
    private final AdsDelegate mAdsDelegate;

    /**
     * With no provider, the listener completes at once on this thread, so its latch is already
     * released and waitForResults returns false without blocking.
     */
    protected void authenticateUser(AuthListener authListener) {
        if (mProvider == null) {
            authListener.onComplete(new UserSessionResult(null/*session*/, "AuthProvider is null"/*errorMessage*/));
        } else {
            mProvider.authenticateUser(mContext, authListener, mUserSession);
        }
    }

    /**
     * Extract the {@link AbstractAuthCallback} from a message.
     * @param msg The message to read.
     * @return the auth callback associated with this message. This value can be null
     * if none was attached to the message when it was created.
     */
    protected AbstractAuthCallback extractAuthCallback(final Message msg) {
        // msg.obj holds what refreshLater or refreshNow passed. Anything that is not an
        // AbstractAuthCallback, including null, is treated as no callback.
        return (null != msg.obj && msg.obj instanceof AbstractAuthCallback)
                ? (AbstractAuthCallback) msg.obj : null;
    }

    public UserSession getUserSession() {
        return mUserSession;
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
        case MSG_SHUTDOWN:
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Received shutdown message");
            }
            // A null token drops every queued message and callback, including pending refreshes.
            // The handler keeps running, so refresh messages sent later are still handled.
            removeCallbacksAndMessages(null/*token*/);
            break;
        case MSG_REFRESH_TOKEN:
            refreshSessionAndNotifyListener(extractAuthCallback(msg));
            break;
        default:
            break;

        }
    }

    /**
     * Refresh the auth token after a certain delay.
     * @param callback the callback to get notified when the auth token is refreshed. This can be null.
     * @param delayMillis the delay in milliseconds before refresh request is scheduled.
     * @return true if the request was scheduled successfully.
     */
    public boolean refreshLater(AbstractAuthCallback callback, long delayMillis) {
        return sendMessageDelayed(obtainMessage(MSG_REFRESH_TOKEN, callback), delayMillis);
    }


    /**
     * Refresh the auth token now.
     * @param callback the callback to get notified when the auth token is refreshed. This can be null.
     * @return true if the request was scheduled successfully.
     */
    public boolean refreshNow(AbstractAuthCallback callback) {
        return sendMessage(obtainMessage(MSG_REFRESH_TOKEN, callback));
    }

    /**
     * && binds tighter than ||, so a refresh happens when a callback forces it or when no session
     * is cached, even with no callback. Otherwise the cached session is reported and true is
     * returned.
     */
    protected boolean refreshSessionAndNotifyListener(AbstractAuthCallback authCallback) {
        boolean result = false;
        if ((null != authCallback) && authCallback.shouldForceRefresh()
                || null == mUserSession) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Refreshing session...");
            }
            final AuthListener authListener = new AuthListener(authCallback);
            authenticateUser(authListener);
            // This blocks the looper thread until the provider completes. Queued messages wait
            // until then, and the latch wait has no timeout.
            result = waitForResults(authListener);
        }else {
            if(AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session already available");
            }
            if(null != authCallback) {
                authCallback.onSuccess(mUserSession);
            }
            result = true;
        }

        return result;
    }

   /**
    * Shutdown the current handler and clean up the messages. Pending messages are not executed.
    * @return true if the message was queued successfully.
    */
    public boolean shutdown() {
        return sendEmptyMessage(MSG_SHUTDOWN);
    }

    protected boolean waitForResults(AuthListener authListener) {
        boolean result = false;
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Waiting for session refresh result...");
        }

        if (authListener.waitForResult()) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session refresh succeeded");
            }
            result = true;
        } else {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session refresh failed");
            }
            result = false;
        }
        return result;
    }

    /**
     * A one-shot bridge from the provider's asynchronous completion to the blocking wait on the
     * handler thread. Its latch of one expects a single onComplete.
     */
    protected class AuthListener implements CompletionBlock<UserSessionResult> {
        private AbstractAuthCallback mAuthCallback;
        private CountDownLatch mDoneSignal;
        private boolean mResult;

        public AuthListener(AbstractAuthCallback callback) {
            mAuthCallback = callback;
            mDoneSignal = new CountDownLatch(1);
            mResult = false;
        }

        @Override
        public void onComplete(UserSessionResult authResult) {
            final UserSession userSession = authResult.getSession();
            if (null != userSession) {
                mResult = true;
                // This runs on the provider's delivery thread. countDown happens-before await
                // returns, so the waiting thread sees this session.
                mUserSession = userSession;
            } else {
                mResult = false;
            }

            try {
                if (null != userSession && null != mAdsDelegate) {
                    // The delegate hears of the new token before the callback's onSuccess
                    // runs.
                    mAdsDelegate.authSessionRefreshed(userSession.getAuthToken());
                }
                if (null != mAuthCallback) {
                    if (null == userSession) {
                        mAuthCallback.onError(authResult.getErrorMessage());
                    } else {
                        mAuthCallback.onSuccess(userSession);
                    }
                }
            } finally {
                // This is in finally so the waiting thread is released even if the delegate or the
                // callback throws.
                mDoneSignal.countDown();
            }
        }

        public boolean waitForResult() {
            try {
                // An interrupt ends the wait early. The method then returns whatever mResult
                // holds, which is false if completion has not arrived.
                mDoneSignal.await();
            } catch (InterruptedException e) {
                if (AdLog.isEnabled()) {
                    AdLog.w(LOG_TAG, "Done signal interrupted: " + e);
                }
            }
            return mResult;
        }
    }

    public static class AuthHandlerContext{

        protected Context mContext;
        protected UserAuthProvider mAuthProvider;
        protected Looper mLooper;
        protected AdsDelegate mAdsDelegate;

        public AuthHandlerContext( Context context,
                                   UserAuthProvider authProvider,
                                   Looper looper,
                                   AdsDelegate adsDelegate ) {
            mContext = context;
            mAuthProvider = authProvider;
            mLooper = looper;
            mAdsDelegate = adsDelegate;
        }
    }
}
