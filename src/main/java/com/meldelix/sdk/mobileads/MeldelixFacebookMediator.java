/*
 * Sets Limited Data Use and test mode on the Facebook SDK classes by reflecting on them by name.
 * Each toggle looks up a static method with Class.forName and getDeclaredMethod, then invokes it
 * with a null target. Any failure, such as an absent SDK class, is logged and reported as false
 * rather than thrown. toggleCCPAStatus applies the same Limited Data Use state to both SDK
 * classes.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Method;

public class MeldelixFacebookMediator {
    private static final String LOG_TAG = "MeldelixFacebookMediator";

    // CCPAPrivacy Constants
    protected static final String FAN_SDK_CLASS_NAME = "com.facebook.ads.AdSettings";
    protected static final String FB_SDK_CLASS_NAME = "com.facebook.FacebookSdk";
    private static final String FB_SET_TEST_MODE_METHOD_NAME = "setTestMode";
    private static final String FB_SET_DATA_PROCESSING_OPTION_METHOD_NAME = "setDataProcessingOptions";
    private static final String FB_LIMITED_DATA_USE_MODE = "LDU";
    /**
     * This value and FB_GEO_LOCATION_CALIFORNIA are passed as the second and third arguments of
     * the three-argument setDataProcessingOptions when Limited Data Use is enabled.
     */
    private static final int FB_COUNTRY_CODE_US = 1;
    private static final int FB_GEO_LOCATION_CALIFORNIA = 1000;

    /**
     * Using Reflection to set CCPAPrivacy information on the Facebook SDKs, if they are present.
     */
    static public void toggleCCPAStatus(boolean isEnabled) {
        // Both calls always run, since a failure in one class is caught inside the helper; their
        // boolean results are ignored here.
        toggleFBLimitedDataUse(FB_SDK_CLASS_NAME, isEnabled);
        toggleFBLimitedDataUse(FAN_SDK_CLASS_NAME, isEnabled);
    }

    /**
     * toggle for fb sdk Limit data use
     */
    static public boolean toggleFBLimitedDataUse(String sdkClassName, boolean isEnabled) {
        String action = isEnabled ? "enabled" : "disabled";
        String status = " Limited Data Use " + action + " by ZADE";
        try {
            // When the class is absent, ClassNotFoundException goes to the catch below and the
            // method returns false.
            Class fbClass = Class.forName(sdkClassName);
            if (isEnabled) {
                Method setFBLDUMethod = fbClass.getDeclaredMethod(FB_SET_DATA_PROCESSING_OPTION_METHOD_NAME, new Class[]{String[].class, int.class, int.class});
                setFBLDUMethod.invoke(null, new String[]{FB_LIMITED_DATA_USE_MODE}, FB_COUNTRY_CODE_US, FB_GEO_LOCATION_CALIFORNIA);
                AdLog.i(LOG_TAG, fbClass.getSimpleName() + status);
            } else {
                // Disabling uses the one-argument String[] overload rather than the three-argument
                // one.
                Method unSetFBLDUMethod = fbClass.getDeclaredMethod(FB_SET_DATA_PROCESSING_OPTION_METHOD_NAME, new Class[]{String[].class});
                // Wrapping in Object[] makes the String[] the single argument instead of being
                // spread as varargs; it holds one null element.
                unSetFBLDUMethod.invoke(null, new Object[]{new String[]{null}});
                AdLog.i(LOG_TAG, fbClass.getSimpleName() + status);
            }
            return true;
        } catch (Exception e) {
            AdLog.i(LOG_TAG, sdkClassName + " Limit Data Use is unsupported. reason: " + e);
            return false;
        }
    }

    /**
     * toggle for fb test mode
     */
    static public boolean toggleFacebookTestMode(Boolean isEnabled) {
        // Unboxing means a null argument throws NullPointerException here, outside the try.
        // Passing false makes no reflective call at all; it only logs and returns false.
        if (!isEnabled) {
            AdLog.i(LOG_TAG, "Facebook Test Mode is disabled");
            return false;
        }

        try {
            Class fbClass = Class.forName(FAN_SDK_CLASS_NAME);
            Method setTestMode = fbClass.getDeclaredMethod(FB_SET_TEST_MODE_METHOD_NAME, new Class[]{boolean.class});
            setTestMode.invoke(null, isEnabled);
            AdLog.w(LOG_TAG, "Facebook Test Mode is enabled");
            return true;
        }
        catch(Throwable th) {
            AdLog.e(LOG_TAG, FAN_SDK_CLASS_NAME + " setTestMode is unsupported. reason: " + th);
            return false;
        }
    }
}
