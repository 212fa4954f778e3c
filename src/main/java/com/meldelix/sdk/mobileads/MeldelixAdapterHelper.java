/*
 * Turns off location collection in the AppLovin settings object held by Google's AppLovin
 * mediation adapter, reaching both classes only through reflection by name. The single method
 * returns true once the setter call completes, and otherwise logs a warning and returns false
 * without throwing.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MeldelixAdapterHelper {

    private static final String LOG_TAG = "MeldelixAdapterHelper";

    public static final String APPLOVIN_SDK_SETTINGS_FIELD_NAME = "appLovinSdkSettings";
    public static final String APPLOVIN_SDK_SETTINGS_CLASS_NAME = "com.applovin.sdk.AppLovinSdkSettings";
    public static final String APPLOVIN_SET_LOCATION_COLLECTION_ENABLED_METHOD_NAME = "setLocationCollectionEnabled";
    public static final String GOOGLE_APPLOVIN_MEDIATION_ADAPTER_CLASS_NAME = "com.google.ads.mediation.applovin.AppLovinMediationAdapter";

    /**
     * Disable applovin location tracking by google mediator adapter
     */
    public static boolean disableGoogleApplovinLocationSharing() {
        boolean res = true;
        Object appLovinSettings = null;
        try {
            final Field applovinSettingField = ZMobileAdUtils.getField(GOOGLE_APPLOVIN_MEDIATION_ADAPTER_CLASS_NAME, APPLOVIN_SDK_SETTINGS_FIELD_NAME);
            // Passing null reads the field as a static one; the setter below is then invoked on
            // whatever object it holds.
            appLovinSettings = applovinSettingField.get(null);
            final Method setLocationCollectionMethod = ZMobileAdUtils.getMethod(APPLOVIN_SDK_SETTINGS_CLASS_NAME, APPLOVIN_SET_LOCATION_COLLECTION_ENABLED_METHOD_NAME, boolean.class);
            setLocationCollectionMethod.invoke(appLovinSettings, false);
        } catch (Exception e) {
            // Any exception from the reflective lookup, field read or invocation lands here, so
            // callers see only the boolean.
            res = false;
            AdLog.w(LOG_TAG, "Failed to get AppLovinSettings object from GAM mediator " + e.getMessage());
        }
        return res;
    }
}
