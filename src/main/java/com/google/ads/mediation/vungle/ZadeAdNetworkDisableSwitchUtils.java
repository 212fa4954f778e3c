/*
 * Checks through reflection whether a class found by name reports the given ad network as blocked,
 * defaulting to false when the check fails.
 */
package com.google.ads.mediation.vungle;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utils to check whether Zade is blocking ad network.
 */
public class ZadeAdNetworkDisableSwitchUtils {
    private static final String ADMOB_AD_NETWORK_DISABLE_SWITCH_CLASSNAME = "com.meldelix.sdk.mobileads.AdMobAdNetworkDisableSwitch";
    private static final String IS_BLOCKED_BY_ZADE_METHOD_NAME = "isBlockedByZade";

    public static final String SUCCESSFULLY_DISABLED_MESSAGE = "Initialization failed: Network Initialization disabled by ZADE";

    public static boolean isBlockedByZade(String adNetwork) {
        try {
            // Looked up at run time, so this code builds without the class present.
            Class<?> adMobAdNetworkDisableSwitch = Class.forName(ADMOB_AD_NETWORK_DISABLE_SWITCH_CLASSNAME);
            Method method = adMobAdNetworkDisableSwitch
                    .getDeclaredMethod(IS_BLOCKED_BY_ZADE_METHOD_NAME, String.class);
            // A static call, so no instance is passed.
            Object object = method.invoke(null, adNetwork);
            // Null maps to false; otherwise the Boolean is unboxed.
            return object != null && (boolean)object;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            // Logs under the network name, appending the exception message.
            Log.w(adNetwork,
                String.format("Failed to check whether ZADE blocked initialization - %s", e.getMessage()));
        }
        // Only a caught failure reaches this fallback.
        return false;
    }
}
