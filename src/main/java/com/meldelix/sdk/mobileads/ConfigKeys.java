/*
 * Maps each configuration setting to the string key it is stored under, and getKey returns that
 * string. The key strings often differ from the constant names, so code that reads or writes
 * configuration must use getKey() rather than name() or toString().
 */
package com.meldelix.sdk.mobileads;

enum ConfigKeys {
    /**
     * The first two keys contain a dot and the rest do not; the dot is part of the stored string
     * exactly as written.
     */
    CONFIG_VERSION("madConfiguration.version"),
    CONFIG_REFRESH_INTERVAL("madConfiguration.refreshInterval"),
    ZADE_SDK_VERSION("zadeSDKVersion"),
    INC_CREDIT_VALIDATION_INITIAL_DELAY("incentivizedCreditValidationInitialDelay"),
    INC_CREDIT_VALIDATION_RETRY_DELAY_BASE("incentivizedCreditValidationRetryDelayBase"),
    INC_CREDIT_VALIDATION_RETRY_LIMIT("incentivizedCreditValidationRetryLimit"),
    INC_CREDIT_RETRY_INTERVAL("incentivizedCreditRetryInterval"),
    INC_CREDIT_RETRY_LIMIT("incentivizedCreditRetryLimit"),
    EVENT_RETRY_INTERVAL("eventRetryInterval"),
    EVENT_RETRY_LIMIT("eventRetryLimit"),
    EVENT_RECORD_MAX("eventRecordMax"),
    CLIENT_STORAGE_EXPIRATION("clientSideStorageValueExpiration"),
    SELECT_ADS_OUTPUT_FORMAT("selectAdsOutputFormat"),
    SELECT_ADS_MAX_LINE_ITEMS("selectAdsMaxLineItems"),
    BANNER_ROTATION_INTERVAL("defaultBannerRotationInterval"),
    DAP_ROTATION_INTERVAL("defaultDapRotationInterval"),
    ZIG_ROTATION_INTERVAL("defaultZigRotationInterval"),
    ROTATION_BEHAVIOUR("defaultRotationBehaviour"),
    INTERSTITIAL_TIMEOUT("defaultInterstitialTimeout"),
    INTERSTITIAL_CLOSE_DELAY("defaultInterstitialCloseDelay"),
    INTERSTITIAL_AD_FREQUENCY("interstitialAdFrequency"),
    BANNER_LOAD_DELAY("defaultBannerLoadDelay"),
    BANNER_TIMEOUT("defaultBannerTimeout"),
    BANNER_EXPIRY("defaultBannerExpiry"),
    REPORT_EVENTS("shouldReportEvents"),
    PRESTITIAL_LOAD_INTERVAL("prestitialLoadInterval"),
    MAX_BANNER_LINE_ITEMS("maxBannerLineItems"),
    MAX_INTERSTITIAL_LINE_ITEMS("maxInterstitialLineItems"),
    MAX_CUSTOMCONTENT_LINE_ITEMS("maxCustomContentLineItems"),
    PROVIDER_TIMEOUT("providerTimeout"),
    PRECACHE_TTL("precacheTTL"),
    REDIRECTOR_HOST("redirectorHost"),
    SHOULD_LOG_MOAT("shouldLogMoat"),
    DEVELOPMENT_MODE_ENABLED("developmentModeEnabled"),
    SHOULD_RETRY_LOAD("shouldRetryLoad"),
    /**
     * These three constants map to the bare words "interstitial", "prestitial" and "rewarded"
     * instead of names built from the constant, and getKey returns exactly those words.
     */
    SHOULD_RETRY_INTERSTITIAL_LOAD("interstitial"),
    SHOULD_RETRY_PRESTITIAL_LOAD("prestitial"),
    SHOULD_RETRY_REWARDED_LOAD("rewarded"),
    LOAD_TIMEOUT_SECONDS("loadTimeoutSeconds"),
    LOAD_RETRY_DURATION_SECONDS("loadRetryDurationSeconds"),
    LOAD_RETRY_BACKOFF_EXPONENT("loadRetryBackoffExponent"),

    /**
     * Several key strings differ from their constant names. SELECT_ADS_CACHE_ENABLED maps to
     * "selectAdsCacheEnable", with no trailing "d". The three SELECT_ADS_CACHE_RETRY_* constants
     * drop "Cache", so SELECT_ADS_CACHE_RETRY_MAX maps to "selectAdsRetryMax". Any key derived
     * from the constant names would miss these entries.
     */
    SELECT_ADS_CACHE_ENABLED("selectAdsCacheEnable"),
    SELECT_ADS_CACHE_TTL("selectAdsCacheTTL"),
    SELECT_ADS_CACHE_BLACKLIST("selectAdsCacheBlacklist"),
    SELECT_ADS_CACHE_RETRY_MAX("selectAdsRetryMax"),
    SELECT_ADS_CACHE_RETRY_DELAY_INITIAL("selectAdsRetryDelayInitial"),
    SELECT_ADS_CACHE_RETRY_DELAY_MULTIPLIER("selectAdsRetryDelayMultiplier"),
    SELECT_ADS_CACHE_CONNECTION_TIMEOUT("selectAdsCacheConnectionTimeout"),
    MEMORY_THRESHOLD("memoryThreshold"),
    MEMORY_THRESHOLD_ENABLED("memoryThresholdEnabled"),
    MEMORY_FEATURE_ENABLED("memoryFeatureEnabled"),
    STANDIN_PAYLOAD("standInPayload"),
    STANDIN_PAYLOAD_TYPE("standInPayloadType");

    /**
     * Assigned only in the constructor and never changed by the shown code, so each constant keeps
     * its key for the life of the process.
     */
    private String key;
    ConfigKeys (String val) {
        key = val;
    }

    /**
     * Returns the stored key, not the constant name: BANNER_ROTATION_INTERVAL.getKey() gives
     * "defaultBannerRotationInterval".
     */
    public String getKey(){
        return key;
    }

}
