/*
 * Holds which mediation network the SDK uses, a JSON object of that network's settings, and two
 * consent flags that callers set and read. It can be built from an already parsed type and JSON
 * object, from two strings that are looked up and parsed, or through the AppLovin factory, which
 * nests the SDK key under the APPLOVIN type name. No member here reads the JSON or acts on the
 * flags; they are plain state that other code consults.
 */
package com.meldelix.sdk.mobileads.config;

import android.util.Log;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MediatorContext {

    private MediatorType mMediatorType;

    private JSONObject mContextJSONObject;

    public static final String APPLOVIN_SDK_KEY = "sdk_key";

    public static final String LOG_TAG = MediatorContext.class.getSimpleName();

    private boolean mShouldCallSetUserConsentFalse;
    /**
     * These are two separate flags: one records that consent should be set to false and the other
     * records that this has been done. Both start false and change only through their setters.
     */
    private boolean mHasCalledSetUserConsentFalse;

    public MediatorContext() {}

    public MediatorContext(MediatorType type, JSONObject mediatorJSONObject) {
        mMediatorType = type;
        mContextJSONObject = mediatorJSONObject;
    }

    /**
     * If the string fails to parse, a warning is logged and mContextJSONObject stays null, while
     * the mediator type is still set from the lookup.
     */
    public MediatorContext(String mediatorType, String mediatorJSONString) {
        mMediatorType = MediatorType.findByStringValue(mediatorType);
        
        try {
            mContextJSONObject = new JSONObject(mediatorJSONString);
        } catch (JSONException mediatorJSONError) {
            Log.w(LOG_TAG, "Error creating JSON from MediatorContext: " + mediatorJSONError.getLocalizedMessage());
        }
    }

    /**
     * Builds JSON shaped like {"<APPLOVIN.toString()>": {"sdk_key": sdkKey}}. On a JSONException
     * the error is logged and null is returned, so callers must handle a null result.
     */
    public static MediatorContext createAppLovinMediatorAsDefault(String sdkKey) {

        MediatorContext mediatorContext = null;
        try {
            JSONObject appLovinContextJSONObject = new JSONObject();

            appLovinContextJSONObject.put(APPLOVIN_SDK_KEY, sdkKey);

            JSONObject mediatorContextJSONObject = new JSONObject();
            mediatorContextJSONObject.put(MediatorType.APPLOVIN.toString(), appLovinContextJSONObject);

            mediatorContext = new MediatorContext(MediatorType.APPLOVIN, mediatorContextJSONObject);

        } catch (JSONException jsonException) {
            AdLog.e(LOG_TAG, "Failed to create default Mediator Context", jsonException);
        }

        return mediatorContext;
    }

    public JSONObject getContextJSONObject() {
        return mContextJSONObject;
    }

    public MediatorType getMediatorType() {
        return mMediatorType;
    }

    public boolean hasCalledSetUserConsentFalse() {
        return mHasCalledSetUserConsentFalse;
    }
    public void setContextJSONObject(JSONObject contextJSONObject) {
        mContextJSONObject = contextJSONObject;
    }

    public void setHasCalledSetUserConsentFalse(boolean hasCalledSetUserConsentFalse) {
        mHasCalledSetUserConsentFalse = hasCalledSetUserConsentFalse;
    }
    public void setMediatorType(MediatorType mediatorType) {
        mMediatorType = mediatorType;
    }
    public void setShouldCallSetUserConsentFalse(boolean shouldCallSetUserConsentFalse) {
        mShouldCallSetUserConsentFalse = shouldCallSetUserConsentFalse;
    }
    public boolean shouldCallSetUserConsentFalse() {
        return mShouldCallSetUserConsentFalse;
    }

    @Override
    public String toString() {
        StringBuilder mediatorContextString = new StringBuilder();
        mediatorContextString.append("mediatorType: ").append(mMediatorType).append(" mContextJSONObject: ").append(mContextJSONObject);
        return mediatorContextString.toString();
    }
}
