/*
 * Builds the feature map that an MRAID creative reads through mraid.supports(). Sms and tel follow
 * the device's telephony feature, calendar comes from the caller, storePicture is always false and
 * inlineVideo is always true.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the device lets an MRAID creative use, as the creative asks with mraid.supports().
 */
public class MRAIDSupportedFeatures {

    private final boolean mSms;
    private final boolean mTel;
    private final boolean mCalendar;

    public MRAIDSupportedFeatures(Context context, boolean calendarSupported) {
        PackageManager packageManager = context.getPackageManager();
        // A null package manager counts as having no telephony.
        boolean telephony = packageManager != null
                && packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        mSms = telephony;
        mTel = telephony;
        mCalendar = calendarSupported;
    }

    JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sms", mSms);
        json.put("tel", mTel);
        json.put("calendar", mCalendar);
        json.put("storePicture", false);
        json.put("inlineVideo", true);
        return json;
    }
}
