/*
 * Reads userId from the answer's data. An empty or missing value, or data that isn't a JSON
 * object, leaves the user id null. getErrorMessage then falls back to its own message when the
 * base result reports none.
 */
package com.meldelix.sdk.mobileads.auth;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONObject;

public class RegisterDeviceResult extends ApiResult {
    private final String mUserId;

    public RegisterDeviceResult(SimpleHttpResponse response) {
        super(response);
        Object data = getData();
        String userId = data instanceof JSONObject ? ((JSONObject) data).optString("userId", null) : null;
        // An empty string is treated as missing, so callers only need to test for null.
        mUserId = userId == null || userId.isEmpty() ? null : userId;
    }

    /** Null when the call failed. */
    public String getUserId() {
        return mUserId;
    }

    @Override
    public String getErrorMessage() {
        if (mUserId == null && super.getErrorMessage() == null) {
            return "registerDevice answered without a userId";
        }
        return super.getErrorMessage();
    }
}
