/*
 * Declares the configuration contract: the start, pause, resume and destroy lifecycle, the remote
 * and report services it is wired to, one getter per configured value, and getter and setter pairs
 * for the player's identity. AdEventUploader calls getEventRecordMax, getEventRetryLimit and
 * getEventRetryInterval again on every upload round, so a value that changes between rounds
 * applies from the next round.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;

import org.json.JSONObject;

import java.util.List;

/**
 * The SDK's configuration: the values of ConfigKeys (defaults from assets/default_settings.json,
 * overridden by the remote or initialization configuration), the player's identity, and the
 * wiring to the remote and report services.
 */
public interface AdConfiguration {
    void setAdsDelegate(AdsDelegate delegate);
    void pause();
    void resume();
    void destroy();
    void start(Context context, AdsDelegate delegate, ClientConfigOptions options);
    /**
     * Only the name and the absence of arguments show here; start takes the Context, delegate and
     * options.
     */
    void beginUpdatingConfig();
    void setRemoteService(AdRemoteService remote);
    AdRemoteService getRemoteService();
    void setReportService(AdReportService report);
    AdReportService getReportService();
    /**
     * Receives the configuration object delivered at initialization, separately from the remote
     * updates.
     */
    void onInitializationConfigUpdate(JSONObject configObject);
    String getConfigVersion();
    double getIncentivizedCreditValidationInitialDelayInSeconds();
    double getIncentivizedCreditValidationRetryDelayBase();
    int getIncentivizedCreditValidationRetryLimit();
    long getIncentivizedCreditRetryInterval();
    int getIncentivizedCreditRetryLimit();
    /**
     * AdEventUploader drops an event once its attempt count reaches this value. A value of 0 or
     * less keeps failed events until they are sent.
     */
    int getEventRetryLimit();
    /**
     * Seconds between upload rounds; AdEventUploader multiplies it by 1000 and schedules no
     * further rounds when it is 0 or less.
     */
    long getEventRetryInterval();
    /**
     * AdEventUploader uses this as its batch size and raises any value below 1 to 1.
     */
    int getEventRecordMax();
    int getClientSideStorageValueExpiration();
    String getSelectAdsOutputFormat();
    int getSelectAdsMaxLineItems();
    int getDefaultBannerRotationInterval();
    int getDefaultDapRotationInterval();
    int getDefaultZigRotationInterval();
    String getDefaultRotationBehaviour();
    int getDefaultInterstitialCloseDelaySeconds();
    int getDefaultInterstitialTimeoutSeconds();
    int getDefaultInterstitialAdFrequency();
    long getDefaultBannerLoadDelaySeconds();
    long getDefaultBannerTimeoutSeconds();
    long getDefaultBannerExpirySeconds();
    boolean shouldReportEvents();
    int getDefaultPrestitialLoadIntervalSeconds();
    int getProviderTimeout();
    int getMaxBannerLineItems();
    int getMaxInterstitialLineItems();
    int getMaxCustomContentLineItems();
    int getPrecacheTTL();
    String getRedirectorHost();
    List<Long> getXPromoInstalledGames();
    boolean isDevelopmentModeEnabled();
    String getLatestZADEVersion();
    boolean shouldLogMoat();
    boolean shouldRetryInterstitialLoad();
    boolean shouldRetryPrestitialLoad();
    boolean shouldRetryRewardedLoad();
    long getLoadTimeoutSeconds();
    long getLoadRetryDurationSeconds();
    float getLoadRetryBackoffExponent();
    boolean isSelectAdsCacheEnabled();
    long getSelectAdsCacheTTL();
    List<String> getSelectAdsCacheBlacklist();
    int getSelectAdsRetryMax();
    long getSelectAdsRetryDelayInitial();
    double getSelectAdsRetryDelayMultiplier();
    int getSelectAdsCacheConnectionTimeout();
    String getStandInPayload();
    String getStandInPayloadType();
    /**
     * The identity values come in getter and setter pairs; snid and clientId are ints and the
     * others are strings.
     */
    String getPlayerId();
    void setPlayerId(String playerId);
    int getSnid();
    void setSnid(int snId);
    String getZid();
    void setZid(String zId);
    String getAppId();
    void setAppId(String appId);
    int getClientId();
    void setClientId(int clientId);
}
