/*
 * Keeps an in-memory JSON configuration up to date by asking a remote ad-selection service for two
 * configuration slots, then merging their payloads over base settings. beginUpdatingConfig
 * registers a player-id observer and schedules SelectConfigAdSlotRunnable, which reports the load
 * start, records the start time and calls selectAds with this object as listener.
 * onSelectAdsComplete picks each slot's result by name, validates and parses it, builds and swaps
 * in the new memory config, saves or falls back to the persisted copies, and reschedules the next
 * fetch. pause defers fetches through mPendingFetch, and destroy makes late responses be ignored.
 */
package com.meldelix.sdk.mobileads;

import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultAdConfiguration extends BaseAdConfiguration implements SelectAdsListener {
    /**
     * Used both as a requested slot name and to match results in onSelectAdsComplete, and tags
     * every load and failure report for this slot.
     */
    private static final String CONFIG_AD_SLOT = "ZAP_MAD_CONFIGURATION";
    private static final String XPROMO_CONFIG_AD_SLOT = "ZAP_MAD_XPROMO_CONFIGURATION";
    /**
     * Delay before the first fetch after beginUpdatingConfig: 5 seconds becomes 5000 ms in
     * postDelayed.
     */
    private static final int DELAY_IN_SECONDS = 5;
    /**
     * Every removeCallbacks and post uses this one instance, so removing it cancels any pending
     * fetch.
     */
    private SelectConfigAdSlotRunnable mSelectConfigRunnable;
    /**
     * Set when the runnable fires while paused; resume clears it and fetches at once.
     */
    private boolean mPendingFetch;
    private boolean mPaused;
    /**
     * Set by destroy so a response arriving afterwards neither rebuilds the config nor schedules
     * another fetch.
     */
    private boolean mDead = false;
    /**
     * Start time of the latest request, set in the runnable and read in the callback; each report
     * sends now minus this as the latency in ms.
     */
    private final AtomicLong mSelectAdsStartTime = new AtomicLong();

    public DefaultAdConfiguration(HandlerThread handlerThread) {
        super(handlerThread);
    }

    /**
     * Seconds until the next fetch (multiplied by 1000L when rescheduling); a missing key gives 0,
     * so the next fetch is posted with no delay.
     */
    private int getConfigRefreshInterval() {
        return mMemoryConfig.optInt(ConfigKeys.CONFIG_REFRESH_INTERVAL.getKey(), 0);
    }

    /**
     * Returns the parsed payload or null, checking in order: no result, non-empty unfulfilled
     * bitmask, no line item, failed validation, unparsable JSON. Each failure is reported with its
     * own cause, and a null return makes the caller fall back to the persisted config.
     */
    @RunOnWorkerThread
    private JSONObject handleAdConfig(@Nullable final AdSlotResult adSlotResult) {
        JSONObject configObject = null;

        if (adSlotResult == null) {
            mReportService.reportFailedLoadConfig(CONFIG_AD_SLOT,
                    null,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.NoSelectAdsResult, "no select ads result");
        } else if (!TextUtils.isEmpty(adSlotResult.serverUnfulfilledBitmask)) {
            mReportService.reportFailedLoadConfig(CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.Unfulfilled, "config was unfulfilled");
        } else if (adSlotResult.ad == null) {
            mReportService.reportFailedLoadConfig(CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, "select ads result was invalid");
        } else {
            final AdValidation adValidation = validateConfigSlot(adSlotResult.ad);
            if (!adValidation.isValid()) {
                mReportService.reportFailedLoadConfig(CONFIG_AD_SLOT,
                        adSlotResult,
                        System.currentTimeMillis() - mSelectAdsStartTime.get(),
                        AdEvent.FailedLoadAdCause.LoadLineItemFailed, adValidation.errorMessage);
            } else {
                // validateConfigSlot has already ensured the first content exists and has a
                // non-empty payload.
                String content = adSlotResult.ad.getFirstAdContent().getPayload();
                try {
                    configObject = new JSONObject(content);
                    if (AdLog.isEnabled()) {
                        AdLog.v(LOG_TAG, configObject.toString());
                    }

                    mReportService.reportLoadedConfig(adSlotResult.ad, System.currentTimeMillis() - mSelectAdsStartTime.get());
                } catch (JSONException e) {
                    if (AdLog.isEnabled()) {
                        AdLog.e(LOG_TAG, "Failed to process config from server: " + adSlotResult.ad.getFirstAdContent().getPayload(), e);
                    }

                    mReportService.reportFailedLoadConfig(CONFIG_AD_SLOT,
                            adSlotResult,
                            System.currentTimeMillis() - mSelectAdsStartTime.get(),
                            AdEvent.FailedLoadAdCause.LoadLineItemFailed, e.getMessage());
                }
            }
        }
        return configObject;
    }

    /**
     * Same checks and reports as handleAdConfig, but tagged with the cross-promotion slot name.
     */
    @RunOnWorkerThread
    private JSONObject handleXPromoConfig(@Nullable final AdSlotResult adSlotResult) {
        JSONObject configObject = null;

        if (adSlotResult == null) {
            mReportService.reportFailedLoadConfig(XPROMO_CONFIG_AD_SLOT,
                    null,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.NoSelectAdsResult, "no select ads result");
        } else if (!TextUtils.isEmpty(adSlotResult.serverUnfulfilledBitmask)) {
            mReportService.reportFailedLoadConfig(XPROMO_CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.Unfulfilled, "config was unfulfilled");
        } else if (adSlotResult.ad == null) {
            mReportService.reportFailedLoadConfig(XPROMO_CONFIG_AD_SLOT,
                    adSlotResult,
                    System.currentTimeMillis() - mSelectAdsStartTime.get(),
                    AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, "select ads result was invalid");
        } else {
            final AdValidation adValidation = validateConfigSlot(adSlotResult.ad);
            if (!adValidation.isValid()) {
                mReportService.reportFailedLoadConfig(XPROMO_CONFIG_AD_SLOT,
                        adSlotResult,
                        System.currentTimeMillis() - mSelectAdsStartTime.get(),
                        AdEvent.FailedLoadAdCause.LoadLineItemFailed, adValidation.errorMessage);
            } else {
                String content = adSlotResult.ad.getFirstAdContent().getPayload();
                try {
                    configObject = new JSONObject(content);
                    if (AdLog.isEnabled()) {
                        AdLog.v(LOG_TAG, configObject.toString());
                    }

                    mReportService.reportLoadedConfig(adSlotResult.ad, System.currentTimeMillis() - mSelectAdsStartTime.get());
                } catch (JSONException e) {
                    if (AdLog.isEnabled()) {
                        AdLog.e(LOG_TAG,"Failed to process config from server: " + adSlotResult.ad.getFirstAdContent().getPayload(), e);
                    }

                    mReportService.reportFailedLoadConfig(XPROMO_CONFIG_AD_SLOT,
                            adSlotResult,
                            System.currentTimeMillis() - mSelectAdsStartTime.get(),
                            AdEvent.FailedLoadAdCause.LoadLineItemFailed, e.getMessage());
                }
            }
        }
        return configObject;
    }

    private UserContext getUserContext() {
        // Yields null when either the ads context or its user context is missing, so callers must
        // null-check.
        return MeldelixAdsManager.getZadeContext() != null && MeldelixAdsManager.getZadeContext().getUserContext() != null ? MeldelixAdsManager.getZadeContext().getUserContext() : null;
    }

    private void observeUserContextChange() {
        UserContext context = getUserContext();
        if (context != null) {
            // Registered with observeForever, so it is never removed automatically; destroy must
            // call stopObservingUserContextChange.
            context.getOnChangedPlayerId().observeForever(userContextObserver);
        }
    }

    private final Observer<String> userContextObserver = new Observer<String>() {
        @Override
        public void onChanged(String s) {
            // Any player id change triggers an immediate refetch instead of waiting for the
            // refresh interval.
            postDelayed(0);
        }
    };

    private void postDelayed(final int delayTimeSeconds) {
        // The reschedule is posted to mHandler so the cancel and the new post happen on the
        // handler's thread. Removing first leaves at most one pending fetch, e.g. a player change
        // during the initial 5 s wait replaces it with a 0 ms fetch.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(mSelectConfigRunnable);
                mHandler.postDelayed(mSelectConfigRunnable, delayTimeSeconds * 1000L);
            }
        });
    }

    private void stopObservingUserContextChange() {
        UserContext context = getUserContext();
        if (context != null) {
            context.getOnChangedPlayerId().removeObserver(userContextObserver);
        }
    }

    @RunOnWorkerThread
    private AdValidation validateConfigSlot(final LineItem lineItem) {
        // errorMessage stays unset when all checks pass; the first failing check sets the message
        // and the later ones are skipped.
        final AdValidation adValidation = new AdValidation();

        //AdSlot type validation.
        if (lineItem.getAdSlotType() != LineItem.AdSlotType.Configuration) {
            adValidation.errorMessage = "wrong ad slot type";
        } else if (lineItem.getAdCreativeType() != LineItem.AdCreativeType.Configuration) {
            adValidation.errorMessage = "wrong creative type";
        } else if (lineItem.getFirstAdContent() == null || TextUtils.isEmpty(lineItem.getFirstAdContent().getPayload())) {
            adValidation.errorMessage = "content payload is empty";
        }

        return adValidation;
    }

    @Override
    protected void postStart() {
        // The runnable is created here, so scheduling in beginUpdatingConfig depends on postStart
        // having run.
        mSelectConfigRunnable = new SelectConfigAdSlotRunnable();
    }

    @Override
    public void beginUpdatingConfig() {
        observeUserContextChange();
        postDelayed(DELAY_IN_SECONDS);

    }

    @Override
    public void destroy() {
        // Flagged before cancelling so a request already in flight is dropped in
        // onSelectAdsComplete.
        mDead = true;
        mHandler.removeCallbacks(mSelectConfigRunnable);
        stopObservingUserContextChange();
    }

    @Override
    public void resume() {
        if (mHandler != null) {
            // The flag change is posted to the handler so it is ordered with the runnable that
            // reads mPaused and mPendingFetch.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPaused = false;
                    if (mPendingFetch) {
                        mPendingFetch = false;
                        mHandler.removeCallbacks(mSelectConfigRunnable);
                        // Posted with no delay since the deferred fetch is already overdue.
                        mHandler.post(mSelectConfigRunnable);
                    }
                }
            });
        }
    }

    @Override
    public void pause() {
        // Only sets the flag; a fetch already scheduled still fires but records itself as pending
        // instead of requesting.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPaused = true;
                }
            });
        }
    }

    //SelectAdsListener implementation.
    @Override
    public void onSelectAdsComplete(final String requestId, final List<AdSlotResult> adSlotResults) {
        if (mDead)
        {
            return;
        }
        AdSlotResult configAdSlotResult = null;
        AdSlotResult xPromoConfigAdSlotResult = null;
        // Null entries are skipped; if two results share a slot name, the later one wins, and a
        // missing slot stays null and is reported as having no result.
        for (final AdSlotResult adSlotResult : adSlotResults) {
            if (adSlotResult == null) {
                continue;
            }

            if (CONFIG_AD_SLOT.equals(adSlotResult.adSlotName)) {
                configAdSlotResult = adSlotResult;
            } else if (XPROMO_CONFIG_AD_SLOT.equals(adSlotResult.adSlotName)) {
                xPromoConfigAdSlotResult = adSlotResult;
            }
        }

        final JSONObject remoteConfig = handleAdConfig(configAdSlotResult);
        final JSONObject xPromoRemoteConfig = handleXPromoConfig(xPromoConfigAdSlotResult);

        // Each update starts again from the base settings string, so remote values override the
        // settings.
        final JSONObject newConfig = createJSONObjectFromConfigJson(mSettingsJsonString);
        try {
            if (remoteConfig != null) {
                for (final Iterator<String> i = remoteConfig.keys(); i.hasNext(); ) {
                    final String key = i.next();
                    newConfig.put(key, remoteConfig.get(key));
                }
                // A successful payload replaces the persisted copy for this slot so it can serve
                // as a fallback later.
                saveConfigPayload(remoteConfig, mPersistentConfig);
            } else {
                // On failure, the persisted copy from an earlier success is merged into the new
                // config in its place.
                copyPersistentToMemoryConfig(mPersistentConfig, newConfig);
            }

            // Merged second, so cross-promotion keys override main-config keys with the same name.
            if (xPromoRemoteConfig != null) {
                for (final Iterator<String> i = xPromoRemoteConfig.keys(); i.hasNext(); ) {
                    final String key = i.next();
                    newConfig.put(key, xPromoRemoteConfig.get(key));
                }
                saveConfigPayload(xPromoRemoteConfig, mXPromoPersistentConfig);
            } else {
                copyPersistentToMemoryConfig(mXPromoPersistentConfig, newConfig);
            }

            // The new config is swapped in with one assignment after all merging, so readers never
            // see a half-merged object.
            mMemoryConfig = newConfig;
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Fetched client config data from server: " + getConfigVersion());
            }

            Log.i("ZADE", "ZADE SDK version 14.5.0");
            // Runs after the swap so the thresholds and the development-mode check read the new
            // values.
            updateMemoryThresholdSettings();
            if (isDevelopmentModeEnabled()) {
                DevelopmentModeController.start();
            }
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "JSONException updating config", e);
        }
        mHandler.removeCallbacks(mSelectConfigRunnable);
        // Interval is read from the config just installed, e.g. 3600 gives 3600000 ms;
        // rescheduling happens even when both slots failed.
        mHandler.postDelayed(mSelectConfigRunnable, getConfigRefreshInterval() * 1000L);
    }

    /**
     * One pass of the fetch cycle; the next pass is scheduled from onSelectAdsComplete, not here.
     */
    private class SelectConfigAdSlotRunnable implements Runnable {
        @Override
        public void run() {
            // While paused no request is sent; resume sees the flag and posts this runnable again.
            if (mPaused) {
                mPendingFetch = true;
                return;
            }

            // One request id is shared by both slot load reports and the select call.
            final String requestId = UUID.randomUUID().toString();

            mReportService.reportLoadConfig(CONFIG_AD_SLOT, requestId);
            mReportService.reportLoadConfig(XPROMO_CONFIG_AD_SLOT, requestId);

            // Set just before the request so latencies measure only the round trip and processing.
            mSelectAdsStartTime.set(System.currentTimeMillis());

            mRemoteService.selectAds(Arrays.asList(CONFIG_AD_SLOT, XPROMO_CONFIG_AD_SLOT),
                    requestId,
                    null,
                    1,
                    DefaultAdConfiguration.this);
        }
    }
}
