package com.meldelix.sdk.mobileads.config;

/**
 * The ConsentManagementContext represents the platform and status (enabled, not enabled) of the
 * CMP that the appclient has launched to collect consents.
 */
public class ConsentManagementContext {
    public static final String CMP_VENDOR_USERCENTRICS = "Usercentrics";

    /**
     * Process-wide flags shared by every caller; all start false until something in the app sets
     * them.
     */
    public static boolean cmpEnable = false;
    public static boolean cmpShouldCollectConsent = false;
    public static boolean cmpShouldReprompt = false;
}
