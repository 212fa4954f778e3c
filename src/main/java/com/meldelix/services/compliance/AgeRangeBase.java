package com.meldelix.services.compliance;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the age range checks: check() reports the user's age range to the listener as a JSON
 * string, and failures as an error JSON through sendError.
 */
public abstract class AgeRangeBase {
    protected Activity mActivity;
    protected IComplianceGateListener mListener;

    public void setListener(IComplianceGateListener listener) {
        mListener = listener;
    }

    public abstract void check();

    /** Sends {"errorCode":…,"errorMessage":…,"isTransient":…} to the listener. */
    protected void sendError(int errorCode, String errorMessage, boolean isTransient) {
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("errorCode", errorCode);
        hashMap.put("errorMessage", errorMessage);
        hashMap.put("isTransient", isTransient);
        mListener.onResponseReceived(new JSONObject(hashMap).toString());
    }
}
