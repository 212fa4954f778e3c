package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.util.Log;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.service.ApiToken;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user session. The class is immutable to ensure thread safety.
 */
public class UserSession {
    /** The log tag */
    private static final String LOG_TAG = UserSession.class.getSimpleName();

    /** The user zid */
    private final String mZid;

    /** The auth token */
    private final String mAuthToken;

    private final int mSnid;

    private final ApiToken mApiToken;

    /**
     * Epoch seconds. mExpiresAtMillis holds the same instant in milliseconds.
     */
    private final long mExpiresAt;

    private final long mExpiresAtMillis;

    /**
     * Construct the instance.
     * @param appId The application Id
     * @param snId User snid
     * @param zid the user zid
     * @param authToken the authToken
     */
    public UserSession(String appId, int snId,
                       String zid, String authToken) {
        mZid = zid;
        mAuthToken = authToken;
        mSnid = snId;

        mApiToken = new ApiToken(snId, appId,
                zid, null, authToken);

        // An expiry of 0 means hasExpired always reports true for sessions built here.
        mExpiresAt = 0;
        mExpiresAtMillis = 0;
    }

    /**
     * Construct the instance with snid 24 and an expiry time.
     * @param expiresAt the epoch second when the token expires
     */
    public UserSession(String appId, String zid,
                       String authToken, long expiresAt) {
        mZid = zid;
        mAuthToken = authToken;
        // This constructor fixes snid at 24 regardless of the token.
        mSnid = 24;

        mApiToken = new ApiToken(mSnid, appId,
                zid, null, authToken);

        mExpiresAt = expiresAt;
        // Example: expiresAt 90 gives 90000 ms.
        mExpiresAtMillis = TimeUnit.SECONDS.toMillis(expiresAt);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (null == other) {
            return false;
        }
        if (!(other instanceof UserSession)) {
            return false;
        }

        UserSession otherSession = (UserSession) other;

        // Equality compares only zid and token. Snid, app id and expiry are ignored.
        return (mZid == null ? otherSession.mZid == null
                : mZid.equals(otherSession.mZid))
                && (mAuthToken == null ? otherSession.mAuthToken == null
                : mAuthToken.equals(otherSession.mAuthToken));
    }

    public ApiToken getApiToken() {
        return mApiToken;
    }

    /**
     * @return the auth token
     */
    public String getAuthToken() {
        return mAuthToken;
    }

    /**
     * @return the epoch second when the token expires
     */
    public long getExpiresAt() {
        return mExpiresAt;
    }

    /**
     * Reads Player Id from {@link AdEngineClientStorage}
     * If client storage does not contain the player Id the session Player Id will be comes from the session Zid and session Snid
     *
     * @return the player id
     */
    public String getPlayerIdFromClientStorage(Context context) {
        // Result is "snid:zid". Example: snid 1, zid "abc" gives "1:abc". A stored value "x!123"
        // gives "18:123".
        int snid = getSnid();
        String zid = getZid();

        JSONObject clientStorage = null;
        String googleOAuth = null;
        try {
            clientStorage = AdEngineClientStorage
                    .getSharedStorage(context).getValuesAsJSON();
            if (clientStorage != null) {
                // getString throws JSONException for a missing key, leaving googleOAuth null so
                // the "zm.1" key is tried next.
                googleOAuth = clientStorage.getString("zm.22");
            }
        } catch (JSONException e) {
            //do nothing
        }

        if (clientStorage != null && googleOAuth == null) {
            try {
                googleOAuth = clientStorage
                        .getString("zm.1");

            } catch (JSONException e) {
                //do nothing
            }
        }

        if (googleOAuth != null) {
            // The "value" field of the google entry has the form "<client id>!<user id>".
            try {
                JSONObject jsonGoogle = new JSONObject(googleOAuth);
                String[] split = jsonGoogle.getString("value").split("!");
                // Requires exactly two parts and a non-empty second one. split drops trailing
                // empties, so "a!" yields one part and the session values stand.
                if (split.length == 2 && !split[1].isEmpty()) {
                    // google auth tokens are coming as snid 18
                    snid = 18;

                    // the zid is the second field of the google auth token
                    zid = split[1];
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Unable to read Player Id from AdEngineClientStorage", e);
            }
        }

        StringBuilder sb = new StringBuilder(Integer.toString(snid));
        sb.append(":");
        sb.append(zid);
        return sb.toString();
    }

    public int getSnid() {
        return mSnid;
    }

    /**
     * @return the user zid
     */
    public String getZid() {
        return mZid;
    }

    public boolean hasExpired() {
        return mExpiresAtMillis < System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Only the zid is printed; the token never appears.
        return String.valueOf(mZid);
    }
}
