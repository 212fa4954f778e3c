package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import org.json.JSONObject;

/**
 * A result of the ad engine. Besides its own data the answer may carry updates of the client
 * storage: {@code "clientStorage": {"set": {...}, "incrBy": {...}}}.
 */
public class AdEngineResult extends ApiResult {
    static final String CLIENT_STORAGE_KEY = "clientStorage";

    public AdEngineResult(SimpleHttpResponse response) {
        super(response);
    }

    public AdEngineResult(Object data, String errorType, String errorMessage) {
        super(data, errorType, errorMessage);
    }

    /** The storage updates of the answer, or null. */
    public JSONObject getClientStorageUpdates() {
        Object data = getData();
        return data instanceof JSONObject ? ((JSONObject) data).optJSONObject(CLIENT_STORAGE_KEY) : null;
    }
}
