package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.meldelix.sdk.mobileads.config.UserAuthInfo;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.MainThreadExecutor;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * GameUserAuthProvider attempts to get a user session from {@link UserContext} provided by the game.
 */
public class GameUserAuthProvider implements UserAuthProvider {
    private static final String LOG_TAG = GameUserAuthProvider.class.getSimpleName();
    /**
     * 3000 ms, i.e. 3 s after asking the delegate, every waiting block gets a timeout error.
     */
    private static final int    USER_AUTH_INFO_TIMEOUT_MS = 3000;

    private final GameUserAuthProviderDelegate mDelegate;
    private final UserContext mUserContext;
    private String mAppId;
    private UserSession mUserSession;
    private boolean mRequestInProgress;
    private boolean mIsTest;
    /**
     * Callers waiting on the single outstanding delegate request. All of them receive the same
     * result, then the list is cleared.
     */
    private final List<CompletionBlock<UserSessionResult>> mCompletionBlocks = new ArrayList<>();
    private final Handler mHandler;
    private Runnable mTimeoutAuthInfo;

    /**
     * The observer for receiving onChanged on userAuthInfo livedata object.
     */
    private final Observer<UserAuthInfo> userAuthInfoObserver = new Observer<UserAuthInfo>() {
        @Override
        public void onChanged(UserAuthInfo userAuthInfo) {
            UserSessionResult userSessionResult;
            synchronized (GameUserAuthProvider.this) {
                // Cancels the pending timeout so waiting blocks are not answered twice. LiveData
                // delivers on the main thread and mHandler uses the main looper, so the two never
                // interleave.
                mHandler.removeCallbacks(mTimeoutAuthInfo);
                // Any empty field makes this update a failure, and the cached session is left
                // unchanged. observeForever also delivers the current value on registration, often
                // with no blocks waiting.
                if (userAuthInfo == null || TextUtils.isEmpty(userAuthInfo.getSnId())
                        || TextUtils.isEmpty(userAuthInfo.getSnZid())
                        || TextUtils.isEmpty(userAuthInfo.getSnAuthToken())) {
                    userSessionResult = new UserSessionResult(null, "On changed to invalid userAuthInfo");
                } else {
                    // Valid info replaces the cached session even when no request is outstanding.
                    mUserSession = new UserSession(mAppId,
                            parseSnId(userAuthInfo.getSnId()),
                            userAuthInfo.getSnZid(), userAuthInfo.getSnAuthToken());
                    userSessionResult = new UserSessionResult(mUserSession, null);
                }
                for (int i = 0; i < mCompletionBlocks.size(); i++) {
                    postResult(userSessionResult, mCompletionBlocks.get(i));
                }
                mCompletionBlocks.clear();
                mRequestInProgress = false;
            }
        }
    };

    /**
     * Constructor initializes all parameters needed to retrieve the corresponding UserAuthInfo.
     * @param context is used for creation of main {@link Handler}.
     * @param appId the application id of the user session
     * @param userContext contains LiveData which has all the info needed to login a user
     * @param delegate communicates with the game if sn auth is invalid
     */
    public GameUserAuthProvider(Context context, String appId, UserContext userContext, GameUserAuthProviderDelegate delegate) {
        mAppId = appId;
        mUserContext = userContext;
        mDelegate = delegate;

        // Runs the timeout on the main looper, the same thread as the observer.
        mHandler =  new android.os.Handler(context.getMainLooper());

        // This path skips the emptiness checks the observer applies. An unparsable snid falls back
        // as in parseSnId.
        if (mUserContext != null && mUserContext.getUserAuthInfo() != null) {
            //set user session in case we have user auth info in memory at construction.
            UserAuthInfo userAuthInfo = mUserContext.getUserAuthInfo();
            mUserSession = new UserSession(mAppId,
                    parseSnId(userAuthInfo.getSnId()),
                    userAuthInfo.getSnZid(), userAuthInfo.getSnAuthToken());
        }
        observeUserAuthInfoChange();
    }

    private MutableLiveData<UserAuthInfo> getUserAuthInfoLiveData() {
        // Returns null when there is no user context or LiveData. Then no observer is registered,
        // and requests end only by timeout.
        return (mUserContext != null) && mUserContext.getOnChangedUserAuthInfo() != null ?
                mUserContext.getOnChangedUserAuthInfo() : null;
    }

    /**
     * @param userSession The new user session.
     *
     * @return True if this is a new UserSession
     */
    private boolean isNewUserSession(UserSession userSession) {
        // Check for null current user session
        if (null == mUserSession) {
            // Cases: nothing cached gives false. A null argument with a session cached gives true.
            // A different snid, zid or token gives true. Identical values give false.
            return false;

            // Check for null new user session
        } else if (null == userSession) {
            return true;

            // check for different user
        } else if ((userSession.getSnid() != mUserSession.getSnid())
                || !TextUtils.equals(userSession.getZid(), mUserSession.getZid())) {
            return true;

            // check for token mismatch
        } else if (!TextUtils.equals(userSession.getAuthToken(), mUserSession.getAuthToken())) {
            return true;
        }

        return false;
    }

    private void observeUserAuthInfoChange() {
        if(getUserAuthInfoLiveData() != null) {
            //its is mandatory to add the observer on the main thread.
            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // LiveData requires observeForever on the main thread. Because it is posted,
                    // registration happens after the constructor returns.
                    getUserAuthInfoLiveData().observeForever(userAuthInfoObserver);
                }
            };
            mainHandler.post(task);
        }
    }

    private int parseSnId (String snId){
        // Falls back to 24 when snId is null or not an integer; Integer.parseInt(null) also throws
        // NumberFormatException.
        int intSnId = 24;
        try {
            intSnId = Integer.parseInt(snId);
        } catch (NumberFormatException e) {
            AdLog.e(LOG_TAG,"Unable to parse snId " + snId);
        }
        return intSnId;
    }

    private void postResult(final UserSessionResult result, final CompletionBlock<UserSessionResult> onCompletion) {
        // When mIsTest is set, the block completes synchronously on the calling thread.
        if (mIsTest) {
            // in tests, complete directly instead of posting to the main thread
            onCompletion.onComplete(result);
        } else {
            MainThreadExecutor.postResult(result, onCompletion);
        }
    }

    private void stopObservingUserAuthInfoChange() {
        if(getUserAuthInfoLiveData() != null) {
            //its is mandatory to remove the observer on the main thread
            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    getUserAuthInfoLiveData().removeObserver(userAuthInfoObserver);
                }
            };
            mainHandler.post(task);
        }

    }

    private void timeoutAuthInfo() {
        // Called only when no request is in progress, so at most one timeout runnable is pending.
        mTimeoutAuthInfo = new Runnable() {
            @Override
            public void run() {
                synchronized (GameUserAuthProvider.this) {
                    for (int i = 0; i < mCompletionBlocks.size(); i++) {
                        UserSessionResult userSessionResult = new UserSessionResult(null, "Requesting auth token timed out");
                        postResult(userSessionResult, mCompletionBlocks.get(i));
                    }
                    mCompletionBlocks.clear();
                    mRequestInProgress = false;
                }
            }
        };
        mHandler.postDelayed(mTimeoutAuthInfo, USER_AUTH_INFO_TIMEOUT_MS);
    }

    @Override
    public synchronized void authenticateUser(Context context, CompletionBlock<UserSessionResult> onCompletion, UserSession userSession) {
        boolean isNewUserSession = isNewUserSession(userSession);
        // true returns the cached session at once. false, including when the caller's session
        // matches the cached one, asks the game for a token.
        if (isNewUserSession) {
            UserSessionResult useExistingSessionResult = new UserSessionResult(mUserSession, null);
            postResult(useExistingSessionResult, onCompletion);
        } else {
            if (mDelegate == null) {
                postResult(new UserSessionResult(null, "Unable to retrieve token"), onCompletion);
            } else {
                mCompletionBlocks.add(onCompletion);
                // Only the first caller triggers the delegate and the timeout. Later callers join
                // the list and get the same result.
                if (!mRequestInProgress) {
                    mRequestInProgress = true;
                    // Ask the game for a new token; the result arrives through userAuthInfoObserver or times out.
                    mDelegate.onInvalidToken(userSession != null ? userSession.getAuthToken() : null);
                    timeoutAuthInfo();
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Removal is posted to the main thread, like registration.
        stopObservingUserAuthInfoChange();
        super.finalize();
    }

    public UserSession getUserSession() {
        return mUserSession;
    }
}
