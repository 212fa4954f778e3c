/*
 * Shared constants: SDK identifier strings, a zero timer value, JSON map keys, fallback markers
 * for a missing network type or network request ID, and the client version string.
 */
package com.meldelix.sdk.mobileads.resource;

public class ZAPConstants {
    public static final String ZADE_SDK = "zade";
    public static final String GAM_SDK = "gam";
    public static final long NO_BANNER_CACHING_PLACEHOLDER_CACHED_TIMER = 0;
    public static final String NETWORKS_INFO = "networksInfo";
    public static final String STANDIN_AD = "standInAd";
    public static final String NETWORK_TYPE_MISSING = "networkType_missing";
    public static final String NETWORK_REQUEST_ID_MISSING = "networkRequestID_missing";
    public static final String ClientVersion = "14.5.0";
}
