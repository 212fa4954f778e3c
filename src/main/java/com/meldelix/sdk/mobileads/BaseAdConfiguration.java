/*
 * Builds the ad SDK's settings as one in-memory JSON object and serves typed values from it, each
 * getter falling back to a fixed default when a key is absent. start parses a bundled asset file,
 * then overlays the ad prefs file and then the cross-promo prefs file, so stored values replace
 * asset values key by key. The remote and report services must be set before start, and the
 * handler thread should already be running, since its looper backs mHandler. Subclasses hook in
 * through postStart and persist new payloads with saveConfigPayload, which rewrites a whole prefs
 * file on that thread.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BaseAdConfiguration implements AdConfiguration {

    /**
     * Supplies the looper for mHandler; only its looper is used, and only from start.
     */
    private final HandlerThread mHandlerThread;
    protected Context mContext;

    /**
     * Ad settings and cross-promo settings are kept in two separate prefs files; both are merged
     * into the same memory object at start.
     */
    private static final String ADS_CONFIG_SHARED_PREFS = "com.meldelix.sdk.mobileads.AdConfiguration";
    private static final String XPROMO_CONFIG_SHARED_PREFS = "com.meldelix.sdk.mobileads.XPromoConfiguration";
    private static final String SETTINGS_JSON_FILE = "default_settings.json";
    /**
     * Key whose value is JSON text (or an object) of launch mappings, parsed on each call to
     * getXPromoInstalledGames.
     */
    protected static final String XPROMO_CONFIG_GAMES_KEY = "launchMappings";

    protected static final String LOG_TAG = BaseAdConfiguration.class.getSimpleName();

    /**
     * Identity values below are held only in memory through their setters; they are neither read
     * from nor written to the config or prefs.
     */
    private String mPlayerId;
    private int mSnid;
    private String mZid;
    private String mAppId;
    private int mClientId;
    protected String mSettingsJsonString;
    protected AdRemoteService mRemoteService;
    protected AdReportService mReportService;
    protected SharedPreferences mPersistentConfig;
    protected SharedPreferences mXPromoPersistentConfig;
    /**
     * Starts as an empty object so every getter returns its default before start; start replaces
     * it with the merged object.
     */
    protected JSONObject mMemoryConfig;
    /**
     * Created in start; saveConfigPayload posts to it, so start must have completed first.
     */
    protected Handler mHandler;

    public BaseAdConfiguration(HandlerThread thread) {
        this.mMemoryConfig = new JSONObject();
        this.mHandlerThread = thread;
    }

    @Override
    public void setAdsDelegate(AdsDelegate delegate) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void start(Context context, AdsDelegate delegate, ClientConfigOptions options) {
        // Both services are checked before any state is set, so an early return leaves mContext
        // and mHandler null and the config empty.
        if (this.mRemoteService == null) {
            AdLog.e(LOG_TAG, "Cannot start: RemoteService has not been set!");
            return;
        }

        if (this.mReportService == null) {
            AdLog.e(LOG_TAG, "Cannot start: ReportService has not been set!");
            return;
        }

        mContext = context;

        mHandler = new Handler(mHandlerThread.getLooper());

        mSettingsJsonString = ZMobileAdUtils.readAssetTextFile(context, SETTINGS_JSON_FILE);
        // A parse failure gives an empty object rather than null, so the prefs are still merged
        // onto something.
        JSONObject jsonConfig = createJSONObjectFromConfigJson(mSettingsJsonString);

        mPersistentConfig = mContext.getSharedPreferences(ADS_CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);

        // Prefs entries overwrite asset entries with the same key; for example, asset X=1 and
        // stored X=5 give X=5.
        copyPersistentToMemoryConfig(mPersistentConfig, jsonConfig);

        mXPromoPersistentConfig = mContext.getSharedPreferences(XPROMO_CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);

        // Runs after the ad prefs, so a key present in both files takes the cross-promo value.
        copyPersistentToMemoryConfig(mXPromoPersistentConfig, jsonConfig);

        // Assigned only after merging, so the object the getters read is replaced in one step
        // rather than filled in place.
        mMemoryConfig = jsonConfig;

        // Runs last, when the merged config is already readable.
        this.postStart();
    }

    protected void postStart() {

    }

    @Override
    public void beginUpdatingConfig() {

    }

    @Override
    public void setRemoteService(AdRemoteService remote) {
        mRemoteService = remote;
    }

    @Override
    public AdRemoteService getRemoteService() {
        return mRemoteService;
    }

    @Override
    public void setReportService(final AdReportService report) {
        mReportService = report;
    }

    @Override
    public AdReportService getReportService() {
        return mReportService;
    }

    @Override
    public void onInitializationConfigUpdate(JSONObject configObject) {

    }

    @Override
    public String getConfigVersion() {
        // Returns the literal "<unknown>" when no version key is present.
        return mMemoryConfig.optString(ConfigKeys.CONFIG_VERSION.getKey(), "<unknown>");
    }

    @Override
    public double getIncentivizedCreditValidationInitialDelayInSeconds() {
        return mMemoryConfig.optDouble(ConfigKeys.INC_CREDIT_VALIDATION_INITIAL_DELAY.getKey(), 0.5);
    }

    @Override
    public double getIncentivizedCreditValidationRetryDelayBase() {
        // The value is read as a double, so a fractional base such as 1.5 is kept as is.
        return mMemoryConfig.optDouble(ConfigKeys.INC_CREDIT_VALIDATION_RETRY_DELAY_BASE.getKey(), 2);
    }

    @Override
    public int getIncentivizedCreditValidationRetryLimit() {
        return mMemoryConfig.optInt(ConfigKeys.INC_CREDIT_VALIDATION_RETRY_LIMIT.getKey(), 3);
    }

    @Override
    public long getIncentivizedCreditRetryInterval() {
        return mMemoryConfig.optLong(ConfigKeys.INC_CREDIT_RETRY_INTERVAL.getKey(), 0);
    }

    @Override
    public int getIncentivizedCreditRetryLimit() {
        return mMemoryConfig.optInt(ConfigKeys.INC_CREDIT_RETRY_LIMIT.getKey(), 0);
    }

    @Override
    public int getEventRetryLimit() {
        return mMemoryConfig.optInt(ConfigKeys.EVENT_RETRY_LIMIT.getKey(), 0);
    }

    @Override
    public long getEventRetryInterval() {
        return mMemoryConfig.optLong(ConfigKeys.EVENT_RETRY_INTERVAL.getKey(), 0);
    }

    @Override
    public int getEventRecordMax() {
        return mMemoryConfig.optInt(ConfigKeys.EVENT_RECORD_MAX.getKey(), 100);
    }

    @Override
    public int getClientSideStorageValueExpiration() {
        return mMemoryConfig.optInt(ConfigKeys.CLIENT_STORAGE_EXPIRATION.getKey(), 0);
    }

    @Override
    public String getSelectAdsOutputFormat() {
        // Gives null only when the key is missing; any present value is returned as its string
        // form.
        return mMemoryConfig.optString(ConfigKeys.SELECT_ADS_OUTPUT_FORMAT.getKey(), null);
    }

    @Override
    public int getSelectAdsMaxLineItems() {
        return mMemoryConfig.optInt(ConfigKeys.SELECT_ADS_MAX_LINE_ITEMS.getKey(), 0);
    }

    @Override
    public int getDefaultBannerRotationInterval() {
        return mMemoryConfig.optInt(ConfigKeys.BANNER_ROTATION_INTERVAL.getKey(), 0);
    }

    @Override
    public int getDefaultDapRotationInterval() {
        return mMemoryConfig.optInt(ConfigKeys.DAP_ROTATION_INTERVAL.getKey(), 0);
    }

    @Override
    public int getDefaultZigRotationInterval() {
        return mMemoryConfig.optInt(ConfigKeys.ZIG_ROTATION_INTERVAL.getKey(), 0);
    }

    @Override
    public String getDefaultRotationBehaviour() {
        // Falls back to the key of the None rotation behaviour.
        return mMemoryConfig.optString(ConfigKeys.ROTATION_BEHAVIOUR.getKey(), LineItem.RotationBehaviour.None.getKey());
    }

    @Override
    public int getDefaultInterstitialCloseDelaySeconds() {
        return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_CLOSE_DELAY.getKey(), 0);
    }

    @Override
    public int getDefaultInterstitialTimeoutSeconds() {
        return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_TIMEOUT.getKey(), 0);
    }

    @Override
    public int getDefaultInterstitialAdFrequency() {
        return mMemoryConfig.optInt(ConfigKeys.INTERSTITIAL_AD_FREQUENCY.getKey(), 0);
    }

    @Override
    public long getDefaultBannerLoadDelaySeconds() {
        return mMemoryConfig.optLong(ConfigKeys.BANNER_LOAD_DELAY.getKey(), 0);
    }

    @Override
    public long getDefaultBannerTimeoutSeconds() {
        return mMemoryConfig.optLong(ConfigKeys.BANNER_TIMEOUT.getKey(), 0);
    }

    @Override
    public long getDefaultBannerExpirySeconds() {
        return mMemoryConfig.optLong(ConfigKeys.BANNER_EXPIRY.getKey(), 0);
    }

    @Override
    public boolean shouldReportEvents() {
        return mMemoryConfig.optBoolean(ConfigKeys.REPORT_EVENTS.getKey(), true);
    }

    @Override
    public int getDefaultPrestitialLoadIntervalSeconds() {
        return mMemoryConfig.optInt(ConfigKeys.PRESTITIAL_LOAD_INTERVAL.getKey(), 0);
    }

    @Override
    public int getProviderTimeout() {
        return mMemoryConfig.optInt(ConfigKeys.PROVIDER_TIMEOUT.getKey(), 0);
    }

    @Override
    public int getMaxBannerLineItems() {
        return mMemoryConfig.optInt(ConfigKeys.MAX_BANNER_LINE_ITEMS.getKey(), 0);
    }

    @Override
    public int getMaxInterstitialLineItems() {
        return mMemoryConfig.optInt(ConfigKeys.MAX_INTERSTITIAL_LINE_ITEMS.getKey(), 0);
    }

    @Override
    public int getMaxCustomContentLineItems() {
        return mMemoryConfig.optInt(ConfigKeys.MAX_CUSTOMCONTENT_LINE_ITEMS.getKey(), 0);
    }

    @Override
    public int getPrecacheTTL() {
        // Default is 3600 (60 * 60).
        return mMemoryConfig.optInt(ConfigKeys.PRECACHE_TTL.getKey(), 60 * 60);
    }

    @Override
    public String getRedirectorHost() {
        return mMemoryConfig.optString(ConfigKeys.REDIRECTOR_HOST.getKey(), null);
    }

    @Override
    public List<Long> getXPromoInstalledGames() {
        List<Long> games = new ArrayList<>();

        try {
            // optString also turns a stored JSONObject into its text, so an object from the asset
            // and text from the prefs both parse here; the "{}" default makes a missing key give
            // an empty list.
            String mappings = this.mMemoryConfig.optString(XPROMO_CONFIG_GAMES_KEY, "{}");
            JSONObject jsonObject = new JSONObject(mappings);

            // The result holds only the games ConfigHelper reports for these mappings.
            games.addAll(ConfigHelper.getInstalledXPromoGames(mContext, jsonObject));
        }
        catch (JSONException e) {
            // On bad JSON the list stays empty and is still returned.
            AdLog.e(LOG_TAG, "Unable to create JSON from stored XPromo Games", e);
        }

        return games;
    }

    @Override
    public boolean isDevelopmentModeEnabled() {
        return mMemoryConfig.optBoolean(ConfigKeys.DEVELOPMENT_MODE_ENABLED.getKey(), false);
    }

    @Override
    public String getLatestZADEVersion() {
        return mMemoryConfig.optString(ConfigKeys.ZADE_SDK_VERSION.getKey(), null);
    }

    @Override
    public boolean shouldLogMoat() {
        return mMemoryConfig.optBoolean(ConfigKeys.SHOULD_LOG_MOAT.getKey(), false);
    }

    @Override
    public boolean shouldRetryInterstitialLoad() {
        // Each retry flag lives in one nested object, fetched anew on every call.
        final JSONObject retryData = getRetryLoadData();
        return retryData.optBoolean(ConfigKeys.SHOULD_RETRY_INTERSTITIAL_LOAD.getKey(), false);
    }

    @Override
    public boolean shouldRetryPrestitialLoad() {
        final JSONObject retryData = getRetryLoadData();
        return retryData.optBoolean(ConfigKeys.SHOULD_RETRY_PRESTITIAL_LOAD.getKey(), false);
    }

    @Override
    public boolean shouldRetryRewardedLoad() {
        final JSONObject retryData = getRetryLoadData();
        return retryData.optBoolean(ConfigKeys.SHOULD_RETRY_REWARDED_LOAD.getKey(), false);
    }

    /**
     * Default Timeout is 60s
     */
    @Override
    public long getLoadTimeoutSeconds() {
        return mMemoryConfig.optLong(ConfigKeys.LOAD_TIMEOUT_SECONDS.getKey(), 60);
    }

    /**
     * Default duration is 1s
     */
    @Override
    public long getLoadRetryDurationSeconds() {
        return mMemoryConfig.optLong(ConfigKeys.LOAD_RETRY_DURATION_SECONDS.getKey(), 1);
    }

    /**
     * Default Backoff Exponent is 2.0
     */
    @Override
    public float getLoadRetryBackoffExponent() {
        // Narrowed from double to float, so a stored 2.2 comes back as about 2.2f.
        return (float) mMemoryConfig.optDouble(ConfigKeys.LOAD_RETRY_BACKOFF_EXPONENT.getKey(), 2.0);
    }

    @Override
    public boolean isSelectAdsCacheEnabled() {
        return mMemoryConfig.optBoolean(ConfigKeys.SELECT_ADS_CACHE_ENABLED.getKey(), false);
    }

    @Override
    public long getSelectAdsCacheTTL() {
        return mMemoryConfig.optLong(ConfigKeys.SELECT_ADS_CACHE_TTL.getKey(), 60);
    }

    @Override
    public List<String> getSelectAdsCacheBlacklist() {
        // A key that is absent or holds neither an array nor array text gives the built-in
        // defaults below. A present but empty array yields an empty list, which overrides those
        // defaults.
        Object blacklistValue = optConfigJson(ConfigKeys.SELECT_ADS_CACHE_BLACKLIST.getKey());
        // Text that parsed to something other than an array is treated like a missing key.
        JSONArray blacklist = blacklistValue instanceof JSONArray ? (JSONArray) blacklistValue : null;

        if (blacklist != null) {
            int size = blacklist.length();
            List<String> list = new ArrayList<String>(size);
            String blacklistItem;

            for (int i = 0; i < size; ++i) {
                // Non-string elements come back in string form, such as 5 as "5"; empty ones are
                // dropped, so ["a", ""] gives [a].
                blacklistItem = blacklist.optString(i);
                if (blacklistItem != null && !blacklistItem.isEmpty()) {
                    list.add(blacklistItem);
                }
            }

            return list;
        } else {
            // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from this
            // default.
            return Arrays.asList(
                    "ZAP_MAD_CONFIGURATION",
                    "ZAP_MAD_XPROMO_CONFIGURATION"
            );
        }
    }

    @Override
    public int getSelectAdsRetryMax() {
        return mMemoryConfig.optInt(ConfigKeys.SELECT_ADS_CACHE_RETRY_MAX.getKey(), 3);
    }

    @Override
    public long getSelectAdsRetryDelayInitial() {
        return mMemoryConfig.optLong(ConfigKeys.SELECT_ADS_CACHE_RETRY_DELAY_INITIAL.getKey(), 5);
    }

    @Override
    public double getSelectAdsRetryDelayMultiplier() {
        // Default multiplier is 1.2.
        return mMemoryConfig.optDouble(ConfigKeys.SELECT_ADS_CACHE_RETRY_DELAY_MULTIPLIER.getKey(), 1.2);
    }

    @Override
    public int getSelectAdsCacheConnectionTimeout() {
        return mMemoryConfig.optInt(ConfigKeys.SELECT_ADS_CACHE_CONNECTION_TIMEOUT.getKey(), 0);
    }

    @Override
    public String getStandInPayload() {
        return mMemoryConfig.optString(ConfigKeys.STANDIN_PAYLOAD.getKey(), null);
    }

    @Override
    public String getStandInPayloadType() {
        return mMemoryConfig.optString(ConfigKeys.STANDIN_PAYLOAD_TYPE.getKey(), null);
    }

    @Override
    public String getPlayerId() {
        return mPlayerId;
    }

    @Override
    public void setPlayerId(String playerId) {
        this.mPlayerId = playerId;
    }

    @Override
    public int getSnid() {
        return mSnid;
    }

    @Override
    public void setSnid(int snId) {
        this.mSnid = snId;
    }

    @Override
    public String getZid() {
        return mZid;
    }

    @Override
    public void setZid(String zId) {
        this.mZid = zId;
    }

    @Override
    public String getAppId() {
        return mAppId;
    }

    @Override
    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    @Override
    public int getClientId() {
        return mClientId;
    }

    @Override
    public void setClientId(int clientId) {
        this.mClientId = clientId;
    }

    /*
    Memory Threshold, Fall Back Settings
     */

    public String getMemoryThresholdEnabled() {
        // These three return raw text; updateMemoryThresholdSettings parses it.
        return mMemoryConfig.optString(ConfigKeys.MEMORY_THRESHOLD_ENABLED.getKey(), null);
    }

    public String getMemoryThreshold() {
        return mMemoryConfig.optString(ConfigKeys.MEMORY_THRESHOLD.getKey(), null);
    }

    public String getMemoryFeatureEnabled() {
        return mMemoryConfig.optString(ConfigKeys.MEMORY_FEATURE_ENABLED.getKey(), null);
    }

    protected void updateMemoryThresholdSettings() {
        // The threshold can only rise: it is the larger of the manager's current value and the
        // configured one. With current 200 and config "150" it stays 200; a missing key counts as
        // 0 and leaves it unchanged. The text must be a whole number for parseLong.
        MeldelixAdsManager.setMemoryThreshold(Math.max(MeldelixAdsManager.getMemoryThreshold(),
                getMemoryThreshold() != null ? Long.parseLong(getMemoryThreshold()) : 0));
        // Stays enabled only if it already was and config says "true"; a missing key gives false,
        // so once false it cannot be turned back on here.
        MeldelixAdsManager.setMemoryThresholdEnabled(
                MeldelixAdsManager.isMemoryThresholdEnabled() &&
                        (getMemoryThresholdEnabled() != null ? Boolean.parseBoolean(getMemoryThresholdEnabled()) : false));
        // Set outright from config, unlike the two above; a missing key gives false.
        MeldelixAdsManager.memoryFeatureEnabled = getMemoryFeatureEnabled() != null ? Boolean.parseBoolean(getMemoryFeatureEnabled()) : false;
    }

    /**
     * Never returns null: bad JSON is logged and an empty object returned.
     */
    protected JSONObject createJSONObjectFromConfigJson(String payload) {
        JSONObject result = null;

        try {
            result = new JSONObject(payload);
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Failed to parse config JSON", e);
        }

        if (result == null) {
            result = new JSONObject();
        }
        return result;
    }

    /**
     * A null prefs file is skipped; entries otherwise overwrite any same key already in
     * memoryConfig.
     */
    protected void copyPersistentToMemoryConfig(SharedPreferences persistentConfig, JSONObject memoryConfig) {
        if (persistentConfig != null) {
            // Locks the same object that the saveConfigPayload task locks, so a copy never
            // interleaves with a rewrite of that file.
            synchronized (persistentConfig) {
                Map<String, ?> all = persistentConfig.getAll();

                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();

                    try {
                        memoryConfig.put(key, value);
                    } catch (JSONException e) {
                        // Only the failing entry is logged and skipped; the remaining keys are
                        // still copied.
                        AdLog.e(LOG_TAG, String.format("Failed to store memory config %s=%s", key, value));
                    }
                }
            }
        }
    }

    /**
     * Saves the config payload into shared preferences.
     * JSONArray's are saved as jsonArray.toString()
     * JSONObject's are saved as jsonObject.toString()
     */
    protected synchronized void saveConfigPayload(final JSONObject config, final SharedPreferences persistentConfig) {
        // A null prefs file means nothing is saved and no task is posted.
        if (persistentConfig == null) {
            return;
        }

        // The write happens later on the handler thread and this method returns at once; config is
        // read only then, so changes made to it after the call may be saved too.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (persistentConfig) {
                    SharedPreferences.Editor prefs = persistentConfig.edit();

                    // Clearing first makes this a full replace, so keys missing from the new
                    // payload are removed from the file rather than kept.
                    prefs.clear();

                    Iterator<String> iterator = config.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Object value = config.opt(key);

                        // Keys whose value opt returns as null are not written.
                        if (value == null) {
                            continue;
                        }

                        if (value instanceof String) {
                            prefs.putString(key, (String) value);
                        } else if (value instanceof Integer) {
                            prefs.putInt(key, (int) value);
                        } else if (value instanceof Long) {
                            prefs.putLong(key, (long) value);
                        } else if (value instanceof Boolean) {
                            prefs.putBoolean(key, (boolean) value);
                        } else if (value instanceof Float) {
                            prefs.putFloat(key, (float) value);
                        } else if (value instanceof Double) {
                            // Prefs have no double type, so doubles are narrowed to float; 1.2 is
                            // stored as 1.2f and, merged back at the next start, reads as about
                            // 1.2000000476837158 through optDouble.
                            prefs.putFloat(key, ((Double) value).floatValue());
                        } else if (value instanceof JSONArray) {
                            // Arrays and objects are stored as text; optConfigJson parses that
                            // text back when these keys are read.
                            prefs.putString(key, value.toString());
                        } else if (value instanceof JSONObject) {
                            prefs.putString(key, value.toString());
                        }
                    }
                    // commit writes synchronously, which here blocks only the handler thread and
                    // finishes while the lock is held.
                    prefs.commit();
                }
            }
        });
    }

    /**
     * If there is no jsonObject attached to ShouldRetryLoad return an empty JSON object
     */
    private JSONObject getRetryLoadData() {
        // A missing key, or one holding neither an object nor object text, gives an empty object.
        // Each retry flag then reads as false.
        Object retryData = optConfigJson(ConfigKeys.SHOULD_RETRY_LOAD.getKey());
        // Text that parsed to an array or scalar is rejected here as well.
        if (retryData instanceof JSONObject) {
            return (JSONObject) retryData;
        }

        return new JSONObject();
    }

    /**
     * The value of a config key, with JSON text parsed. saveConfigPayload stores arrays and
     * objects as their text, so after a restart they come back from the prefs as strings.
     */
    private Object optConfigJson(String key) {
        // Values merged from the asset are already JSON objects or arrays; only the text form from
        // the prefs needs parsing.
        Object value = mMemoryConfig.opt(key);
        if (value instanceof String) {
            try {
                // nextValue parses one JSON value of any type, so "[\"a\"]" becomes a JSONArray
                // and "{}" a JSONObject; callers then check the type.
                return new JSONTokener((String) value).nextValue();
            } catch (JSONException e) {
                // On failure the original string is returned, which callers' instanceof checks
                // then reject.
                AdLog.e(LOG_TAG, "Unable to create JSON from stored config " + key, e);
            }
        }
        return value;
    }
}
