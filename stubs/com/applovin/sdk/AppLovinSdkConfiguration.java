// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), written from its callers in this project.
package com.applovin.sdk;

/** What the SDK learned when it started. */
public class AppLovinSdkConfiguration {
    private final String countryCode;

    AppLovinSdkConfiguration(String countryCode) {
        this.countryCode = countryCode;
    }

    /** The two-letter country of the device (here from its locale), upper case. */
    public String getCountryCode() {
        return countryCode;
    }
}
