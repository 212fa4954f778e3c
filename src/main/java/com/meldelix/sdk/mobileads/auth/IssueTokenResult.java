/*
 * Turns the issueToken answer into a UserSession only when the data is a JSON object with a
 * non-empty zid and token. Otherwise the session stays null. getErrorMessage then supplies its own
 * message when the base result has none, so a caller that checks only the error message still sees
 * the failure.
 */
package com.meldelix.sdk.mobileads.auth;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONObject;

public class IssueTokenResult extends ApiResult {
    private final UserSession mSession;

    public IssueTokenResult(SimpleHttpResponse response, String appId) {
        super(response);
        UserSession session = null;
        Object data = getData();
        if (data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            String zid = json.optString("zid", null);
            String token = json.optString("token", null);
            // A missing expires becomes 0 in the session.
            long expires = json.optLong("expires", 0);
            if (zid != null && token != null && !zid.isEmpty() && !token.isEmpty()) {
                session = new UserSession(appId, zid, token, expires);
            }
        }
        mSession = session;
    }

    /** Null when the call failed. */
    public UserSession getSession() {
        return mSession;
    }

    @Override
    public String getErrorMessage() {
        // The base result's error message takes precedence over this one.
        if (mSession == null && super.getErrorMessage() == null) {
            return "issueToken answered without a zid and token";
        }
        return super.getErrorMessage();
    }
}
