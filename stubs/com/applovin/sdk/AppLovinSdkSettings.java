// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), written from its callers in this project.
package com.applovin.sdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Settings the app gives the SDK before and after it starts. */
public class AppLovinSdkSettings {
    private final Map<String, String> extraParameters = new HashMap<>();
    private boolean verboseLogging;
    private boolean locationCollectionEnabled = true;
    private String userIdentifier;

    public void setExtraParameter(String key, String value) {
        if (key == null || key.isEmpty()) {
            return;
        }
        extraParameters.put(key, value);
    }

    public Map<String, String> getExtraParameters() {
        return Collections.unmodifiableMap(extraParameters);
    }

    public void setVerboseLogging(boolean verboseLogging) { this.verboseLogging = verboseLogging; }

    public boolean isVerboseLoggingEnabled() { return verboseLogging; }

    public void setLocationCollectionEnabled(boolean enabled) { this.locationCollectionEnabled = enabled; }

    public boolean isLocationCollectionEnabled() { return locationCollectionEnabled; }

    public void setUserIdentifier(String userIdentifier) { this.userIdentifier = userIdentifier; }

    public String getUserIdentifier() { return userIdentifier; }
}
