// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), written from its callers in this project.
package com.applovin.sdk;

import android.content.Context;

/** The user's privacy choices the app passes on: GDPR consent and CCPA do-not-sell. */
public class AppLovinPrivacySettings {
    private static Boolean hasUserConsent;
    private static Boolean doNotSell;

    public static void setHasUserConsent(boolean consent) { hasUserConsent = consent; }

    public static boolean hasUserConsent(Context context) { return Boolean.TRUE.equals(hasUserConsent); }

    public static boolean isUserConsentSet(Context context) { return hasUserConsent != null; }

    public static void setDoNotSell(boolean value) { doNotSell = value; }

    public static boolean isDoNotSell(Context context) { return Boolean.TRUE.equals(doNotSell); }

    public static boolean isDoNotSellSet(Context context) { return doNotSell != null; }
}
