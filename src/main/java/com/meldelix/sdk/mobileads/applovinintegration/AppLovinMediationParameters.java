package com.meldelix.sdk.mobileads.applovinintegration;

import com.applovin.sdk.AppLovinSdkSettings;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provides a uniform API to fetch and set mediation parameters that control AppLovin direct ads integration with
 * the SDK. See the description of each param below for more details
 */
public class AppLovinMediationParameters {

    /** Name of the MAX extra parameter which disables pre-caching of the ad. */
    public static final String DISABLE_PRECACHE_PARAMETER_NAME = "disable_precache";
    /** Name of the MAX extra parameter which disables auto ad retries. */
    public static final String DISABLE_AUTO_RETRIES_PARAMETER_NAME = "disable_auto_retries";
    /** Name of the MAX extra parameter which allows pausing of auto-refresh immediately. */
    private static final String ALLOW_PAUSE_AUTO_REFRESH_IMMEDIATELY_PARAMETER_NAME =
            "allow_pause_auto_refresh_immediately";

    /**
     * Passed as the value of the boolean MAX extra parameters set below.
     */
    public static final String TRUE_PARAMETER_VALUE = "true";

    /** Keys that should be excluded from passing along to 3P */
    private static final Set<String> EXCLUDED_KEYS = new HashSet<>(Arrays.asList(
            "jC7Fp",
            "disable_auto_retries"
    ));

    private static final String LOG_TAG = AppLovinMediationParameters.class.getSimpleName();

    /**
     * Until setup runs resetToDefaults, these statics hold Java defaults: false, 0 and null.
     * getInterstitialCacheCapacity returns 0 in that state.
     */
    private static boolean mDisableBannerPrecache;
    private static boolean mDisableAutoRetries;

    private static Map<String, String> mediationParameters;

    private static int mInterstitialCacheCapacity;
    private static boolean mDebugLoggingEnabled;

    /**
     * @hide
     * @return if auto retries are disabled
     */
    public static boolean autoRetriesDisabled() {
        return mDisableAutoRetries;
    }

    /**
     * @hide
     * @return If AppLovin embedded banner precache is disabled, default is {@code true}.
     */
    public static boolean getDisableBannerPrecache() {
        return mDisableBannerPrecache;
    }

    /**
     * @return The capacity of the interstitial ad cache.
     */
    public static int getInterstitialCacheCapacity() {
        return mInterstitialCacheCapacity;
    }

    public static boolean isDebugLoggingEnabled() {
        return mDebugLoggingEnabled;
    }

    private static void parseMediationParameters() {
        // disable_pre_cache
        AdLog.d(LOG_TAG, "MAX extra parameter - " + DISABLE_PRECACHE_PARAMETER_NAME + " set to " + mDisableBannerPrecache);

        // parseBoolean yields false for a missing key or any value other than a case-insensitive
        // "true".
        mDebugLoggingEnabled = Boolean.parseBoolean(mediationParameters.get("ALMDebugLoggingEnabled"));

        // AL Mediation disable_auto_retries
        mDisableAutoRetries = Boolean.parseBoolean(mediationParameters.get("ALMDisableAutoRetries"));
        AdLog.d(LOG_TAG, "MAX extra parameter - " + DISABLE_AUTO_RETRIES_PARAMETER_NAME + " set to " + mDisableAutoRetries);

        String interstitialCacheCapacityStr = mediationParameters.get("ALMi12CacheCapacity");
        // A missing key keeps the value from resetToDefaults. Parsed values are not range-checked,
        // so "0" or "-5" are kept as given.
        if (interstitialCacheCapacityStr != null) {
            try {
                mInterstitialCacheCapacity = Integer.parseInt(interstitialCacheCapacityStr);
            } catch (NumberFormatException e) {
                AdLog.d(LOG_TAG, "Invalid value provided for I12 Cache Capacity: " + interstitialCacheCapacityStr);

                // Only unparsable text such as "ten" falls back to the default of 10.
                mInterstitialCacheCapacity = AppLovinInterstitialAdCache.DEFAULT_CACHE_CAPACITY;
            }
        }
    }

    /**
     * @hide
     */
    protected static void resetToDefaults() {
        // Default settings for mediation parameters.
        mDisableBannerPrecache = true;
        mInterstitialCacheCapacity = AppLovinInterstitialAdCache.DEFAULT_CACHE_CAPACITY;
        mDebugLoggingEnabled = false;
        mDisableAutoRetries = true;
    }

    /**
     * Banners also get precache disabled, immediate refresh pausing, and AppLovin's own refresh
     * timer stopped.
     */
    public static void setExtraParameters(AppLovinBannerCreativeAdapter adapter) {
        setThirdPartyTargetingParameters(adapter);

        // Disable embedded banner precaching
        adapter.setExtraParameter(DISABLE_PRECACHE_PARAMETER_NAME, TRUE_PARAMETER_VALUE);

        // Allow the refresh timer to be paused immediately
        adapter.setExtraParameter(ALLOW_PAUSE_AUTO_REFRESH_IMMEDIATELY_PARAMETER_NAME, TRUE_PARAMETER_VALUE);

        // Stop AppLovin's internal auto refresh timer.
        adapter.getBannerAd().stopAutoRefresh();
    }

    /**
     * Interstitials get only the retry flag and the targeting parameters.
     */
    public static void setExtraParameters(AppLovinInterstitialCreativeAdapter adapter) {
        setThirdPartyTargetingParameters(adapter);
    }

    public static void setExtraParameters(AppLovinRewardedCreativeAdapter adapter) {
        setThirdPartyTargetingParameters(adapter);
    }

    private static void setThirdPartyTargetingParameters(BaseAppLovinCreativeAdapter adapter) {
        // Check if remote config settings disable ad retries and that we're not using prescribed bid floors.
        if (mDisableAutoRetries
                && !adapter.getAppLovinBidFloorParameters().shouldUsePrescribedBidFloor()) {
            adapter.setExtraParameter(DISABLE_AUTO_RETRIES_PARAMETER_NAME, TRUE_PARAMETER_VALUE);
        }

        Map<String, String> targetingData = adapter.getTargetingParams(MediatorType.APPLOVIN.toString());
        if (targetingData != null && !targetingData.isEmpty()) {
            Set<Map.Entry<String, String>> entries = targetingData.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                // Listed keys are skipped, so disable_auto_retries is set only by the check above.
                if (EXCLUDED_KEYS.contains(entry.getKey())) {
                    continue;
                }
                adapter.setExtraParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    public static void setup(AppLovinSdkSettings settings) {
        // A null settings object returns before the reset, leaving all values as they were.
        if (settings == null) {
            AdLog.d(LOG_TAG, "setup: AppLovinSdkSettings is null, will not toggle AppLovin features");
            return;
        }

        // Reset runs before the enabled check. Disabled mediation then still yields defaults, and
        // values parsed by an earlier setup are cleared.
        resetToDefaults();

        if (!MeldelixAdsManager.isMediationParametersEnabled()) {
            AdLog.d(LOG_TAG, "Received mediation parameters that are null, empty, or EOS experiment is disabled. "
                    + "Defaults will be used");
            return;
        }

        mediationParameters = MeldelixAdsManager.getMediationParameters();
        parseMediationParameters();

        // Update SDK settings with any settings specified in mediation parameters.
        settings.setVerboseLogging(mDebugLoggingEnabled);
    }
}
