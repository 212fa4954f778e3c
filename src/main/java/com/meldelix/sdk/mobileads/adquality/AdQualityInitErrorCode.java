package com.meldelix.sdk.mobileads.adquality;

/** Why the ad quality SDK did not initialise, as reported in aqInitialized. */
public enum AdQualityInitErrorCode {
    ReflectionError("reflectionError"),
    DisabledByNetworkInitEos("disabledByNetworkInitEos"),
    InitializationFailed("initializationFailed");

    public final String causeString;

    AdQualityInitErrorCode(String causeString) {
        this.causeString = causeString;
    }
}
