/*
 * Builds the auth registerDevice request, whose only parameter is the device id.
 * RegisterDeviceResult parses the answer.
 */
package com.meldelix.sdk.mobileads.auth;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;

import org.json.JSONException;
import org.json.JSONObject;

/** Registers this device with the auth service: {@code auth/registerDevice {"deviceId"}} gives {@code {"userId"}}. */
public class RegisterDeviceCall extends ApiCall<RegisterDeviceResult> {
    /**
     * Package-private, so that IssueTokenCall can use the same plugin.
     */
    static final String PLUGIN = "auth";
    static final String METHOD = "registerDevice";

    private final String mDeviceId;

    public RegisterDeviceCall(String deviceId) {
        super(PLUGIN, METHOD);
        mDeviceId = deviceId;
    }

    @Override
    public RegisterDeviceResult createResult(SimpleHttpResponse response) {
        return new RegisterDeviceResult(response);
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject parameters = new JSONObject();
        parameters.put("deviceId", mDeviceId);
        return parameters;
    }
}
