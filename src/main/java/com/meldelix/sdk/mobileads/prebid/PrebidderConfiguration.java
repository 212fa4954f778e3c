package com.meldelix.sdk.mobileads.prebid;

import java.util.Map;

/**
 * Common interface for different prebidder configurations that
 * "decorates"/accompanies data created by different builders.
 */
public interface PrebidderConfiguration {
    // Key constants for JSON parsing
    String ACCOUNT_ID_KEY = "accountId";
    /**
     * ACCOUNT_ID_KEY and this key are read as plain EOS variables. TARGETING_KEY is read as a JSON
     * object. Renaming any of them changes what RadPrebidderConfiguration looks up.
     */
    String SERVER_URL_KEY = "serverUrl";
    String TARGETING_KEY = "targeting";

    // Configuration-specific keys
    String SINGLE_REQUEST_KEY = "singleRequestMode";
    String RETRY_FAILURES_IN_SINGLE_REQUEST_MODE_KEY = "retryFailuresInSingleRequestMode";

    /**
     * Check if prebidding is enabled.
     * @return True if prebidding should be enabled.
     */
    boolean isEnabled();

    /**
     * Check if the configuration is in single request mode.
     * @return True if the configuration is in single request mode.
     */
    boolean isSingleRequestMode();

    /**
     * Check if we should retry in single request mode.
     *
     * @return True if the SDK should retry in single request mode.
     */
    boolean shouldRetryFailuresInSingleRequestMode();

    /**
     * Retrieve configuration data parsed from EOS.
     * @return The config data for each configuration setup.
     */
    Map<String, PrebidConfigData> getConfigData();

    /**
     * Retrieve the bidder name.
     * @return The bidder name.
     */
    String getBidderName();
}
