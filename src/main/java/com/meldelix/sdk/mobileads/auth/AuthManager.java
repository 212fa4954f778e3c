package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.AdsDelegate;

/**
 * The SDK's session holder. Sessions come from the game's {@link UserAuthProvider}, through an
 * {@link AuthHandler} on its own thread (the handler blocks while the provider answers, so it
 * can't use the main looper). A session is refreshed when the caller forces it or when it has
 * expired.
 */
public class AuthManager implements AuthProvider {
    /** Snid of the sessions that the anonymous provider issues (see UserSession). */
    private static final int ANONYMOUS_SNID = 24;
    private static volatile String sZid;
    private static volatile String sAnonymousZid;
    private static volatile AuthManager sLatest;

    private final HandlerThread mThread;
    private final AuthHandler mHandler;
    private final Context mContext;

    public static class AuthContext {
        final Context mContext;
        final UserAuthProvider mUserAuthProvider;
        final AdsDelegate mAdsDelegate;

        public AuthContext(Context context, UserAuthProvider userAuthProvider, AdsDelegate adsDelegate) {
            mContext = context;
            mUserAuthProvider = userAuthProvider;
            mAdsDelegate = adsDelegate;
        }
    }

    public AuthManager(AuthContext authContext) {
        mContext = authContext.mContext.getApplicationContext();
        mThread = new HandlerThread("AuthManager");
        mThread.start();
        mHandler = new AuthHandler(new AuthHandler.AuthHandlerContext(mContext, authContext.mUserAuthProvider,
                mThread.getLooper(), authContext.mAdsDelegate));
        sLatest = this;
    }

    @Override
    public void initializeUserSession(final AbstractAuthCallback callback, boolean forceRefresh) {
        UserSession current = mHandler.getUserSession();
        boolean force = forceRefresh || (callback != null && callback.shouldForceRefresh())
                || (current != null && current.hasExpired());
        mHandler.refreshNow(new AbstractAuthCallback(force) {
            @Override
            public void onSuccess(UserSession session) {
                sZid = session.getZid();
                if (session.getSnid() == ANONYMOUS_SNID) {
                    sAnonymousZid = session.getZid();
                }
                if (callback != null) {
                    callback.onSuccess(session);
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (callback != null) {
                    callback.onError(errorMessage);
                }
            }
        });
    }

    @Override
    public UserSession getUserSession() {
        return mHandler.getUserSession();
    }

    public void shutdown() {
        mHandler.shutdown();
    }

    /** The zid of the last session, or null. */
    public static String getZid() {
        return sZid;
    }

    /** The zid of the last anonymous session, or null. */
    public static String getAnonymousZid() {
        return sAnonymousZid;
    }

    /** "snid:zid" of the current session (see UserSession.getPlayerIdFromClientStorage), or null without one. */
    public static String getPlayerId(Context context) {
        AuthManager manager = sLatest;
        UserSession session = manager != null ? manager.getUserSession() : null;
        if (session == null) {
            return null;
        }
        return session.getPlayerIdFromClientStorage(context != null ? context : manager.mContext);
    }
}
