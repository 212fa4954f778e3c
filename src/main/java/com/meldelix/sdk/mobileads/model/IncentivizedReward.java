package com.meldelix.sdk.mobileads.model;

import org.json.JSONException;
import org.json.JSONObject;

/** The reward a rewarded line item grants (its type and value), with the server's signed validity. */
public class IncentivizedReward {
    private final String mType;
    private final String mValue;
    private final String mValidity;
    private final String mValiditySignature;

    public IncentivizedReward(String type, String value, String validity, String validitySignature) {
        mType = type;
        mValue = value;
        mValidity = validity;
        mValiditySignature = validitySignature;
    }

    public String getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    public String getValidity() {
        return mValidity;
    }

    public String getValiditySignature() {
        return mValiditySignature;
    }

    /** True when the reward grants something: a value that is not empty and, if a number, above 0. */
    public boolean hasWorth() {
        if (mValue == null || mValue.trim().isEmpty()) {
            return false;
        }
        try {
            return Double.parseDouble(mValue.trim()) > 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", mType);
        json.put("value", mValue);
        json.put("validity", mValidity);
        json.put("validitySignature", mValiditySignature);
        return json;
    }
}
