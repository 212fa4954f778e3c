/*
 * Builds the auth issueToken request under the same plugin name as RegisterDeviceCall. The app id
 * goes both into the parameters and to setOverrideAppId. IssueTokenResult parses the answer and
 * receives the same app id, because the answer doesn't carry one.
 */
package com.meldelix.sdk.mobileads.auth;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues a session token for a registered anonymous user:
 * {@code auth/issueToken {"appId","userId","deviceId"}} gives {@code {"zid","token","expires"}}
 * (expires in epoch seconds).
 */
public class IssueTokenCall extends ApiCall<IssueTokenResult> {
    static final String METHOD = "issueToken";

    private final String mAppId;
    private final String mUserId;
    private final String mDeviceId;

    public IssueTokenCall(String appId, String userId, String deviceId) {
        super(RegisterDeviceCall.PLUGIN, METHOD);
        mAppId = appId;
        mUserId = userId;
        mDeviceId = deviceId;
        setOverrideAppId(appId);
    }

    @Override
    public IssueTokenResult createResult(SimpleHttpResponse response) {
        // The app id is passed along so the session can be built with it.
        return new IssueTokenResult(response, mAppId);
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject parameters = new JSONObject();
        parameters.put("appId", mAppId);
        parameters.put("userId", mUserId);
        parameters.put("deviceId", mDeviceId);
        return parameters;
    }
}
