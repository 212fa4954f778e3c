/*
 * Controls one full-screen ad per ad slot. A static registry hands out a shared controller per
 * slot name and counts the surfacing points holding it. Loading starts with a select-ads request;
 * onSelectAdsComplete takes the first slot result, and loadNextCreative walks its ranked line
 * items, creating and validating one adapter at a time. Adapter callbacks, per-creative timeouts
 * and optional backoff retries move the walk forward, with an overall deadline over it all. At
 * show time the controller may skip the ad on a random frequency roll, discard an expired
 * precache, switch to a client-targeted line item, and pick the primary or a reservebid creative
 * under mReservebidLock. Timers run on the base handler; reservebid sessions and expiry reloads
 * run on a two-thread scheduled executor.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConsentManagementContext;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.prebid.PrebidContext;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.MemoryUtils;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * InterstitialController is the implementation of an InterstitialAd.  On load it asks the SelectAds
 * service which line items to use and falls back through the returned candidates until one loads
 * or all of them are exhausted.
 */
class InterstitialController extends BaseInterstitialController implements InterstitialAd, SelectAdsListener {
    private final static String LOAD_TIMEOUT_MESSAGE = "timeout";

    private static final String LOG_TAG = "InterstitialController";

    /**
     * Returned by getPriority when no base creative adapter line item is present.
     */
    static final int LOWEST_PRIORITY = Integer.MAX_VALUE;

    static final double LOWEST_REVENUE = 0.0;

    /**
     * Static registry from slot name to its single shared controller. createInstance fills it;
     * reset with delegate notification and resetStatesForSharedAd remove the entry;
     * clearInterstitialControllers empties it.
     */
    private static Map<String, InterstitialController> mInterstitialControllers = new HashMap<>();
    /**
     * Per-controller count of surfacing points. createInstance adds one per call,
     * decrementActiveNumOfSurfacingPoints removes one, and a full reset drops the entry. A count
     * above 1 makes destroy notify the full-screen observers.
     */
    private static Map<InterstitialController, Integer> mActiveNumOfSurfacingPoints = new ConcurrentHashMap<>();

    /**
     * mInternalLoadedAdDetails is rebuilt on the internal load notice whenever the adapter reports
     * publisher revenue. mLoadedAdDetails is rebuilt on load, display and dismiss notices, and
     * only when the onLoaded ilrd flag is also enabled.
     */
    private LoadedAdDetails mInternalLoadedAdDetails;
    private LoadedAdDetails mLoadedAdDetails;

    private Set<InterstitialAdDelegate> mAdDelegates = new HashSet<>();
    /**
     * Last delegate passed to addDelegate rather than addDelegateInternal. getVolumeForAd prefers
     * it, and hasNonDapDelegate reports whether it is set.
     */
    private InterstitialAdDelegate mAdDelegateWithoutDap;
    private Set<ExtendedInterstitialAdDelegate> mExtendedDelegates = new HashSet<>();
    private Set<FullScreenAdObserver> mFullScreenAdObservers = new HashSet<>();

    /**
     * Close-delay state. startCloseDelay posts mCloseDelayRunnable after mCloseDelaySec seconds
     * and stamps mCloseDelayStartTime. pauseCloseDelayTimer turns the elapsed time into
     * mRemainingCloseDelay, which resumeCloseDelayTimer posts again. mCloseAllowed turns true when
     * the runnable fires and false on reset.
     */
    private Runnable mCloseDelayRunnable = null;
    private boolean mCloseAllowed = false;
    private int mCloseDelaySec = 0;
    private long mRemainingCloseDelay = 0;
    private long mCloseDelayStartTime = 0;
    /**
     * Used only to trace how long select ads took, in onSelectAdsComplete.
     */
    private long mRequestStartTime = 0;
    private Runnable mDisplayTimeoutRunnable = null;
    private Runnable mCreativeLoadTimeoutRunnable = null;

    /**
     * Guards mReservebidSession and mAdShown across the show, reset and reservebid callback paths.
     * terminateReservebid takes no lock itself; all of its callers in this class already hold this
     * one.
     */
    private final Object mReservebidLock = new Object();
    private ScheduledFuture mExpiryTimeoutFuture;
    private Runnable mExpiryTimeoutRunnable;
    private ReservebidCreativeAdapter mReservebidCreativeAdapter;
    private ReservebidSession mReservebidSession;
    /**
     * Set when showDirectAd shows an ad while a reservebid session exists. After that, a late
     * reservebid load is released instead of promoted, and a second showDirectAd returns early.
     */
    private boolean mAdShown;

    private FacebookDelegate mFBDelegate = null;

    private int mRetryCount = 0;

    /**
     * Two-thread scheduler for reservebid sessions and expiry reloads. destroyInternal shuts it
     * down, and afterwards scheduleReservebid and startExpiryTimeout skip scheduling.
     */
    private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);

    /**
     * Overall load deadline, posted by startLoadTimeout after select ads returns when retries are
     * allowed. When it fires, it destroys the in-flight adapter and cancels both the per-creative
     * timer and any pending retry before failing the load. As a result, no fallback or retry runs
     * after the failure is reported.
     */
    private final  Runnable mLoadTimeoutRunnable = new Runnable() {
        public void run() {
            AdLog.i(LOG_TAG, "Failed to load a creative on time");
            if (mCreativeAdapter != null) {
                mCreativeAdapter.destroyAd();
                mCreativeAdapter = null;
            }
            cancelCreativeLoadTimeout();
            cancelRetryLoadWaitDelay();
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.Timeout, LOAD_TIMEOUT_MESSAGE, null);
        }
    };

    /**
     * Posted by waitAndRetryLoad after the backoff delay. It is removed by the overall timeout and
     * by reset.
     */
    private final  Runnable mRetryLoadRunnable = new Runnable() {
        public void run() {
            retryLoad();
        }
    };

    private final Random mRandom = new Random();
    /**
     * Decided by a random roll when the controller is built, and rolled again on reset and after
     * each skipped show. While it is true, precache reports a load to the delegates and show
     * reports a skip instead of displaying.
     */
    private boolean mPretendToShowAd = !shouldShowAd();

    /**
     * Adds four consent targeting keys on every loadAd, so the request carries the
     * ConsentManagementContext values current at request time. The vendor key always carries the
     * same fixed string.
     */
    private void addConsentManagementValuesToTargetingParameters() {
        addTargetingParameter(
          "custom.cmpVendor",
          new AdTargetingValue("Usercentrics")
        );
        addTargetingParameter(
                "custom.cmpEnable",
                new AdTargetingValue(ConsentManagementContext.cmpEnable)
        );
        addTargetingParameter(
          "custom.cmpShouldReprompt",
          new AdTargetingValue(ConsentManagementContext.cmpShouldReprompt)
        );
        addTargetingParameter(
          "custom.shouldCollectConsent",
          new AdTargetingValue(ConsentManagementContext.cmpShouldCollectConsent)
        );
    }

    protected static void addInterstitialController(String adSlot, InterstitialController icObject) {
        mInterstitialControllers.put(adSlot, icObject);
    }

    /**
     * A retry needs both the client configuration, which subclasses can override through
     * canRetryLoadForConfiguration, and the per-result flag from select ads. It reads mAdResult,
     * and both callers reach it only after a non-null result is set.
     */
    private boolean canRetryLoad() {
        return canRetryLoadForConfiguration(getConfiguration()) &&
                mAdResult.shouldRetryLoad;
    }

    /**
     * Only sets loaded ad details for loaded ilrd enabled ads
     * @return boolean
     */
    private boolean canSetLoadedAdDetails() {
        return MeldelixAdsManager.isOnLoadedIlrdEnabled() && hasRevenue();
    }

    private void cancelLoadTimeout() {
        getHandler().removeCallbacks(mLoadTimeoutRunnable);
    }

    /**
     * Runs when the primary is shown while a reservebid session is still open. It cancels the
     * session and reports the abort as ShowBeforeLoad if the reservebid ad had been created, or
     * ShowBeforeTimeout otherwise. It then releases the reservebid ad. showDirectAd calls it while
     * holding mReservebidLock.
     */
    private void cancelReservebidAndReport() {
        if (mReservebidCreativeAdapter != null && mReservebidSession != null && !mReservebidSession.isFinished()) {
            mReservebidSession.cancel();
            getReportService().reportReservebidAborted(
                    getAdSlotName(),
                    mAdResult.ad.getImpressionId(),
                    mReservebidSession.getReservebidAdUnitId(),
                    mReservebidSession.calculateLoadTime(),
                    mReservebidCreativeAdapter.isReservebidAdCreated() ?
                            AdEvent.ReservebidAbortCause.ShowBeforeLoad :
                            AdEvent.ReservebidAbortCause.ShowBeforeTimeout
            );
            terminateReservebid();
        }
    }

    private void cancelRetryLoadWaitDelay() {
        getHandler().removeCallbacks(mRetryLoadRunnable);
    }

    protected static void clearInterstitialControllers() {
        mInterstitialControllers.clear();
    }

    /**
     * Delegates are notified through an iterator over a copy of the set. A delegate can then add
     * or remove delegates inside a callback without a ConcurrentModificationException on the loop.
     */
    private Iterator<InterstitialAdDelegate> createAdDelegatesIterator() {
        Set<InterstitialAdDelegate> recipients = new HashSet<>();
        recipients.addAll(mAdDelegates);
        return recipients.iterator();
    }

    private Iterator<ExtendedInterstitialAdDelegate> createExtendedAdDelegatesIterator() {
        Set<ExtendedInterstitialAdDelegate> recipients = new HashSet<>();
        recipients.addAll(mExtendedDelegates);
        return recipients.iterator();
    }

    /**
     * Returns the registered controller for the slot, or creates and registers one, then counts
     * one more surfacing point in either case. Example: two screens calling this for the same slot
     * share one controller with a count of 2, so hasOtherSurfacingPoints is true until one of them
     * decrements.
     */
    public static InterstitialController createInstance(Context context, InterstitialControllerParameters parameters) {
        InterstitialController fullScreenAd = getFullScreenAd(parameters.mSlotName);
        if (fullScreenAd == null) {
            fullScreenAd = new InterstitialController(context, parameters);
            mInterstitialControllers.put(
                    parameters.mSlotName, fullScreenAd
            );
        }
        incrementActiveNumOfSurfacingPoints(fullScreenAd);
        return fullScreenAd;
    }

    protected InterstitialController(Context context, InterstitialControllerParameters parameters) {
        super(context, parameters);
    }

    /**
     * A missing entry counts as 1, so decrementing an unknown controller stores 0. The max keeps
     * repeated decrements at 0 instead of going negative.
     */
    protected static synchronized void decrementActiveNumOfSurfacingPoints(InterstitialController icObject) {
        Integer surfacingPointCount;
        if (mActiveNumOfSurfacingPoints.containsKey(icObject)) {
            surfacingPointCount = mActiveNumOfSurfacingPoints.get(icObject);
        }else {
            surfacingPointCount = 1;
        }
        Integer value = Integer.max((surfacingPointCount - 1), 0);
        mActiveNumOfSurfacingPoints.put(icObject, value);
    }

    /**
     * Drops a ready ad whose cache time ran out. It reports the discard with the ad's age in ms
     * and forgets the last loaded network, so that name is not sent as targeting. It then returns
     * to IDLE through reset with notifyDelegates false, which keeps delegates, observers and the
     * registry entry.
     */
    private void discardPrecache() {
        clearLastLoadedNetworkName();
        if (mAdResult != null){
            getReportService().reportDiscardedAd(mAdResult.ad, System.currentTimeMillis() - mLoadCompleteTime, AdEvent.DiscardCause.PrecacheExpired);
        }
        mLoadState = Interstitial.LoadState.IDLE;
        reset(true, false);
    }

    private LineItem getCreativeLineItem() {
        if (mCreativeAdapter instanceof BaseCreativeAdapter) {
            return ((BaseCreativeAdapter) mCreativeAdapter).mAd;
        }
        return null;
    }

    protected static InterstitialController getFullScreenAd(String adSlot) {
        if(mInterstitialControllers.containsKey(adSlot)) {
            return mInterstitialControllers.get(adSlot);
        }
        return null;
    }

    /**
     * Seconds come from the select-ads result, or from the configured default when the result
     * gives 0 or less. Example: result 0 and config 15 give 15000 ms.
     */
    private long getLoadTimeoutMS() {
        long loadTimeoutSeconds = mAdResult.loadTimeoutSeconds;
        if (loadTimeoutSeconds <= 0) {
            loadTimeoutSeconds = getConfiguration().getLoadTimeoutSeconds();
        }
        return loadTimeoutSeconds * 1000;
    }

    private int getPrecacheTTL() {
        //If we have an ad and the current Ad has a non-zero precache ttl, use it
        if(mAdResult == null || mAdResult.ad == null || mAdResult.ad.getPrecacheTTL() <= 0) {
            return getConfiguration().getPrecacheTTL();
        } else {
            return mAdResult.ad.getPrecacheTTL();
        }
    }

    private long getRetryWaitDurationMS(int currentRetryIteration) {
        AdConfiguration clientConfig = getConfiguration();
        long retryBase = clientConfig.getLoadRetryDurationSeconds();
        float backoff = clientConfig.getLoadRetryBackoffExponent();
        if (mAdResult.loadRetryDurationSeconds > 0) {
            retryBase = mAdResult.loadRetryDurationSeconds;
        }
        if (mAdResult.loadRetryBackoffExponent > 0) {
            backoff = mAdResult.loadRetryBackoffExponent;
        }
        // Base seconds and exponent come from the configuration unless the result sets positive
        // values. The product is cut to whole seconds before the ×1000. Example: base 2, exponent
        // 1.5, iteration 2 gives 2 × 2.25 = 4.5, cast to 4, so 4000 ms. Iteration 0 waits the base
        // alone.
        return (long)(retryBase * Math.pow(backoff, currentRetryIteration)) * 1000;
    }

    private boolean hasRevenue() {
        return mCreativeAdapter != null && mCreativeAdapter.getPublisherRevenue() != null;
    }

    /**
     * A missing entry starts at 0, so the first call stores 1.
     */
    protected static synchronized void incrementActiveNumOfSurfacingPoints(InterstitialController icObject) {
        Integer surfacingPointCount;
        if (mActiveNumOfSurfacingPoints.containsKey(icObject)) {
            surfacingPointCount = mActiveNumOfSurfacingPoints.get(icObject);
        }else {
            surfacingPointCount = 0;
        }
        mActiveNumOfSurfacingPoints.put(icObject, surfacingPointCount + 1);
    }

    /**
     * With eager reload enabled, the timer from startExpiryTimeout handles expiry, so this check
     * never reports it. Otherwise only a ready ad with a selected line item can expire.
     */
    private boolean isPrecacheExpired() {
        if (MeldelixAdsManager.isEagerReloadExpiredAdEnabled()) {
            return false;
        }
        boolean isCreativeCached = mAdResult != null &&
                                    mAdResult.ad != null &&
                                    mLoadState == Interstitial.LoadState.AD_READY;
        if(isCreativeCached) {
            long cacheTime = System.currentTimeMillis() - mLoadCompleteTime;
            //Treat negative elapsed times as an invalid cache.
            if (cacheTime < 0 || (System.currentTimeMillis() - mLoadStartTime) < 0) {
                return true;
            }
            int precacheTTL = getPrecacheTTL();
            // Age is cut to whole seconds and must exceed the TTL. Example: TTL 300 and age 300999
            // ms give 300, not expired; age 301000 ms gives 301, expired.
            return (cacheTime / 1000) > precacheTTL;
        }
        return false;
    }

    private void loadNextCreative() {
        loadNextCreative(null);
    }

    /**
     * Walks the select-ads candidates in list order and starts loading the first one that passes
     * every check. Later failure or creative-timeout callbacks call back in to try the next
     * candidate. Because tried candidates stay marked, each pass resumes after them; retryLoad
     * clears the marks to start over. When no candidate is left, the load retries with backoff or
     * fails with mFailedLoadAdCause.
     */
    private void loadNextCreative(AdLifeCycleCallbackDetails loadAdResultDetails) {
        if (mAdResult == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null", loadAdResultDetails);
            return;
        }
        if (mAdResult.ads == null || mAdResult.ads.size() == 0) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, mAdResult.errorMessage, loadAdResultDetails);
            return;
        }
        for (LineItem nextAd : mAdResult.ads) {
            // While nothing is displayed, client-targeted items are left unmarked.
            // tryLoadingClientTargetedCreative can then pick them at show time.
            if (getDisplayState() == Interstitial.DisplayState.IDLE && nextAd.hasClientTargeting()) {
                continue;
            }
            if (nextAd.hasAttemptedLoad()) {
                continue;
            }

            // Marked before the checks below, so a candidate that fails them is not tried again in
            // this pass.
            nextAd.onAttemptedLoad();

            if (!isClientTargetingValid(nextAd)) {
                mClientTargetingFailed = true;
                continue;
            }

            getReportService().reportLoadLineItem(nextAd, (System.currentTimeMillis() - mLoadStartTime), nextAd.getBidFloor());

            mCreativesAttempted++;

            // Validate the AdCreative data.
            AdValidation adValidation = validateAdModel(nextAd);
            if (!adValidation.isValid()) {
                // This branch and the two failure branches below change the cause reported when
                // the list runs out, from Unfulfilled to LoadLineItemFailed. Client-targeting
                // rejections leave the cause unchanged.
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(
                        nextAd,
                        (System.currentTimeMillis() - mLoadStartTime),
                        AdEvent.FailedLoadLineItemCause.InvalidLineItem,
                        adValidation.errorMessage
                );
                continue;
            }

            CreativeAdapter nextAdCreative = createCreativeAdapter(nextAd);

            // If we can't create the AdCreative for some reason, continue to fallback.
            if (nextAdCreative == null) {
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(
                        nextAd,
                        (System.currentTimeMillis() - mLoadStartTime),
                        AdEvent.FailedLoadLineItemCause.ContentUnsupported,
                        "could not create adapter"
                );
                continue;
            }

            // Validate the AdCreative data
            adValidation = nextAdCreative.validateAd();
            if (!adValidation.isValid()) {
                if (nextAdCreative != null) {
                    nextAdCreative.destroyAd();
                }
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(
                        nextAd,
                        (System.currentTimeMillis() - mLoadStartTime),
                        AdEvent.FailedLoadLineItemCause.InvalidContent,
                        adValidation.errorMessage
                );
                continue;
            }

            // A negative value means unset and takes the configured default. A value of 0 makes
            // startCloseDelay allow closing at once.
            mCloseDelaySec = nextAd.getInterstitialCloseDelay();
            if (mCloseDelaySec < 0) {
                mCloseDelaySec = getConfiguration().getDefaultInterstitialCloseDelaySeconds();
            }

            // The previous adapter is notified and destroyed before the swap, so mCreativeAdapter
            // holds at most one primary adapter at a time.
            if (mCreativeAdapter != null) {
                onBeforeDestroy(mCreativeAdapter);
                mCreativeAdapter.destroyAd();
                mCreativeAdapter = null;
            }
            mCreativeAdapter = nextAdCreative;

            AdContent adContent = mCreativeAdapter.getAdContent();
            // Each new PrebidContext is built from the previous one plus the new content's getVic
            // value, or null when the adapter has no content.
            mPrebidContext = new PrebidContext(mPrebidContext, adContent != null ? adContent.getVic() : null);
            mCreativeAdapter.setPrebidContext(mPrebidContext);

            mAdResult.ad = nextAd;
            onCreatedCreativeAdapter(mCreativeAdapter);
            MeldelixAdsManager.makeTrackCall("ZADE_tracing", "i12_loadNextCreative", getAdSlotName(), "foundAd", null, null, null, Integer.toString(mCreativesAttempted));
            // Returns after starting one load. The adapter's success or failure callback decides
            // what happens next.
            loadAdCreative();
            return;
        }

        MeldelixAdsManager.makeTrackCall("ZADE_tracing", "i12_loadNextCreative", getAdSlotName(), "failed", null, null, null, Integer.toString(mCreativesAttempted));

        // Retries only while nothing is displayed. Otherwise the exhausted list ends the load.
        if (canRetryLoad() && mDisplayState == Interstitial.DisplayState.IDLE) {
            waitAndRetryLoad();
        } else {
            handleAdLoadFailure(mFailedLoadAdCause, "No more creatives to fallback to", loadAdResultDetails);
        }
    }

    /**
     * Observers hear about destruction only when another surfacing point still holds this
     * controller. With a count of 1 or no entry, destroy skips them.
     */
    private void notifyFullScreenAdObserversAdDestroyed() {
        if (!mFullScreenAdObservers.isEmpty() && hasOtherSurfacingPoints()) {
            for (FullScreenAdObserver fsAdObserver : mFullScreenAdObservers) {
                fsAdObserver.destroyFullScreenAd();
            }
        }
    }

    /**
     * Fires from the per-creative timer. It does nothing unless a load is still in progress, so a
     * timer that fires after the load finished cannot move the fallback on. Otherwise it reports
     * the timed-out item and moves to the next candidate. The timed-out adapter is destroyed when
     * loadNextCreative installs a replacement.
     */
    private void onCreativeLoadTimeout() {
        if (getLoadState() != Interstitial.LoadState.LOADING_AD) {
            return;
        }
        if (AdLog.isEnabled()) {
            String lineItemId;
            if (mAdResult == null || mAdResult.ad == null) {
                lineItemId = "null";
            } else {
                lineItemId = Long.toString(mAdResult.ad.getLineItemId());
            }
            AdLog.i(LOG_TAG, "Failed to load this creative with LineItem[" + lineItemId + "] due to timeout");
        }
        getReportService().reportFailedLoadLineItem(
                mAdResult == null ? null : mAdResult.ad,
                (System.currentTimeMillis() - mLoadStartTime),
                AdEvent.FailedLoadLineItemCause.LoadContentTimeout,
                "onCreativeLoadTimeout"
        );
        loadNextCreative();
    }

    /**
     * Fires when the display wait from startDisplayTimeout ends before a load callback cancels it.
     * The abandoned report is sent only if an adapter is still loading; the load is failed in
     * either case.
     */
    private void onDisplayTimeout() {
        AdLog.d(LOG_TAG, "onDisplayTimeout");
        if (mLoadState == Interstitial.LoadState.LOADING_AD &&
                mCreativeAdapter != null &&
                mAdResult != null) {
            getReportService().reportFailedLoadLineItem(
                    mAdResult.ad,
                    System.currentTimeMillis() - mLoadStartTime,
                    AdEvent.FailedLoadLineItemCause.AdAbandoned,
                    "displayTimeout"
            );
        }
        handleAdLoadFailure(AdEvent.FailedLoadAdCause.Timeout, "onDisplayTimeout", null);
    }

    /**
     * Retry, overall-load and expiry timers are cancelled first, so none of them fires into the
     * reset state. With notifyDelegates true, the slot's registry entry, delegates, observers and
     * surfacing count are also dropped. With false they are kept, so a discarded precache reloads
     * for the same listeners.
     */
    private void reset(boolean preserveAdData, boolean notifyDelegates) {
        cancelRetryLoadWaitDelay();
        cancelLoadTimeout();
        cancelExpiryTimeout();

        if (notifyDelegates) {
            mInterstitialControllers.remove(getAdSlotName());
        }
        super.reset(preserveAdData);

        /*
        * if we are in pretend mode, clear the flag giving a new chance to get a real
        * ad when precache is called again.
        */
        mPretendToShowAd = !shouldShowAd();

        mCloseAllowed = false;

        if (notifyDelegates) {
            mAdDelegateWithoutDap = null;
            mAdDelegates = new HashSet<>();
            mFullScreenAdObservers = new HashSet<>();
            mActiveNumOfSurfacingPoints.remove(this);
        }
    }

    /**
     * Cancels and releases any reservebid work and clears mAdShown, all under the lock. It runs
     * before each new load and on destroy.
     */
    private void resetReservebidState() {
        synchronized (mReservebidLock) {
            if (mReservebidSession != null) {
                mReservebidSession.cancel();
            }
            terminateReservebid();
            mAdShown = false;
        }
    }

    /**
     * Counts the retry, clears every candidate's attempted mark and runs the fallback walk again
     * from the top of the same list. Client-targeted items are still skipped while nothing is
     * displayed.
     */
    private void retryLoad() {
        mRetryCount++;
        AdLog.i(LOG_TAG, "Retrying to load line items.  Retry count=" + mRetryCount);
        for (LineItem lineItem : mAdResult.ads) {
            lineItem.resetAttemptedLoad();
        }
        loadNextCreative();
    }

    /**
     * Run by the expiry timer on an executor thread. It drops the expired ad and starts a new
     * precache.
     */
    private void retryPrecache() {
        discardPrecache();
        precache();
    }

    /**
     * Proceeds only after a reservebid-capable adapter has loaded and while nothing is displayed.
     * Eligibility weighs the slot type and name, the network, session frequency caps and
     * impression depth. Ineligible cases are reported as skipped, with their cause.
     */
    private void scheduleReservebid() {
        ReservebidConfiguration reservebidConfig = ReservebidConfiguration.getInstance();
        if (!reservebidConfig.isEnabled()) {
            return;
        }

        if (executor.isShutdown() || mReservebidCreativeAdapter == null || getDisplayState() != Interstitial.DisplayState.IDLE) {
            AdLog.d(LOG_TAG, "Unable to schedule reservebid load");
            return;
        }

        // Revenue per impression is turned into a per-mille value. Example: 0.002 becomes 2.0.
        final double revenueFromCpmPrimaryAd = mReservebidCreativeAdapter.getLoadedAdRevenue() * 1000;
        String adUnitId = reservebidConfig.getAdUnitForAdSlot(getAdSlotName(), getAdSlotType());
        Map<String, Boolean> sessionFrequencyCapResults = mAdResult != null ? mAdResult.sessionFrequencyCapResults : null;

        int impressionDepth = MeldelixAdsImpressionTracker.getInstance().getImpressionDepth(getAdSlotType());

        ReservebidConfiguration.ReservebidEligibilityResult eligibilityResult =
            reservebidConfig.evaluateEligibility(getAdSlotType(), revenueFromCpmPrimaryAd, getAdSlotName(),
                mReservebidCreativeAdapter.getNetworkName(), sessionFrequencyCapResults, impressionDepth);

        if (!eligibilityResult.isEligible()) {
            AdLog.d(LOG_TAG, "Reservebid skipped: " + eligibilityResult.skipCause.reasonString);
            getReportService().reportReservebidSkipped(getAdSlotName(), mAdResult.ad.getImpressionId(), adUnitId, eligibilityResult.skipCause, eligibilityResult.skipDetails);
            return;
        }

        // The session is created and scheduled under the lock, so showDirectAd and the reservebid
        // callbacks see either no session or a scheduled one.
        synchronized (mReservebidLock) {
            mReservebidSession = new ReservebidSession(mReservebidCreativeAdapter, revenueFromCpmPrimaryAd, getAdSlotName(), mAdResult.ad.getImpressionId(), eligibilityResult);
            mReservebidSession.schedule(executor, getReportService());
        }
    }

    /**
     * Only reports a skip for first-party networks; it cancels nothing. The context string is
     * lineItemId:creativeId, for example 42:7.
     */
    private void skipReservebidIfFirstPartyAd(String networkType) {
        ReservebidConfiguration reservebidConfig = ReservebidConfiguration.getInstance();
        if (!reservebidConfig.isEnabled()) {
            return;
        }

        if (ZMobileAdUtils.isFirstPartyAd(networkType)) {
            String adUnitId = reservebidConfig.getAdUnitForAdSlot(getAdSlotName(), getAdSlotType());
            // Using line item id and creative id as a context.
            String context = mAdResult.ad.getLineItemId() + ":" + mAdResult.ad.getCreativeId();
            getReportService().reportReservebidSkipped(getAdSlotName(), mAdResult.ad.getImpressionId(), adUnitId, AdEvent.ReservebidSkipCause.FirstPartyAd, context);
        }
    }

    /**
     * Posted on the base handler. cancelLoadTimeout removes it on a successful load and on reset.
     */
    private void startLoadTimeout() {
        long loadTimeoutMS = getLoadTimeoutMS();
        getHandler().postDelayed(mLoadTimeoutRunnable, loadTimeoutMS);
        AdLog.i(LOG_TAG, "Started load timeout for " + loadTimeoutMS + "ms");
    }

    /**
     * Destroys the reservebid ad, cancels the session and drops both references. Later callbacks
     * then find no session and return early.
     */
    private void terminateReservebid() {
        if (mReservebidCreativeAdapter != null) {
            mReservebidCreativeAdapter.destroyReservebidAd();
        }
        if (mReservebidSession != null) {
            mReservebidSession.cancel();
        }
        mReservebidSession = null;
        mReservebidCreativeAdapter = null;
    }

    /**
     * Called from show. It switches to the first untried client-targeted item whose targeting is
     * valid, abandoning the ad being loaded or the ready ad. While loading, the scan stops at the
     * current ad, so only items ranked ahead of it can take over. A ready ad can be replaced by a
     * client-targeted item anywhere in the list. Returns true when a switch started.
     */
    private boolean tryLoadingClientTargetedCreative() {
        if (mAdResult == null) {
            return false;
        }
        if (mAdResult.ads == null || mAdResult.ads.size() == 0) {
            return false;
        }
        for (LineItem nextAd : mAdResult.ads) {
            if (getLoadState() == Interstitial.LoadState.LOADING_AD &&
                    nextAd == mAdResult.ad) {
                return false;
            }
            if (!nextAd.hasClientTargeting()) {
                continue;
            }
            if (nextAd.hasAttemptedLoad()) {
                continue;
            }
            nextAd.onAttemptedLoad();

            if (!isClientTargetingValid(nextAd)) {
                mClientTargetingFailed = true;
                continue;
            }

            getReportService().reportLoadLineItem(nextAd, (System.currentTimeMillis() - mLoadStartTime), nextAd.getBidFloor());
            mCreativesAttempted++;

            // Validate the AdCreative data.
            AdValidation adValidation = validateAdModel(nextAd);
            if (!adValidation.isValid()) {
                getReportService().reportFailedLoadLineItem(
                        nextAd,
                        (System.currentTimeMillis() - mLoadStartTime),
                        AdEvent.FailedLoadLineItemCause.InvalidLineItem,
                        adValidation.errorMessage
                );
                continue;
            }

            CreativeAdapter nextAdCreative = createCreativeAdapter(nextAd);

            // If we can't create the AdCreative for some reason, continue to fallback.
            if (nextAdCreative == null) {
                getReportService().reportFailedLoadLineItem(
                        nextAd,
                        (System.currentTimeMillis() - mLoadStartTime),
                        AdEvent.FailedLoadLineItemCause.ContentUnsupported,
                        "could not create adapter"
                );
                continue;
            }

            // Validate the AdCreative data
            adValidation = nextAdCreative.validateAd();
            if (!adValidation.isValid()) {
                if (nextAdCreative != null) {
                    nextAdCreative.destroyAd();
                }
                getReportService().reportFailedLoadLineItem(
                        nextAd,
                        (System.currentTimeMillis() - mLoadStartTime),
                        AdEvent.FailedLoadLineItemCause.InvalidContent,
                        adValidation.errorMessage
                );
                continue;
            }
            // Reports the ad being loaded as abandoned. An ad that is already ready is replaced
            // without this report.
            if (getLoadState() == Interstitial.LoadState.LOADING_AD && nextAd != mAdResult.ad) {
                getReportService().reportFailedLoadLineItem(
                        mAdResult.ad,
                        (System.currentTimeMillis() - mLoadStartTime),
                        AdEvent.FailedLoadLineItemCause.AdAbandoned,
                        "abandoned for client targeting"
                );
            }

            // Clearing the replaced item's mark lets loadNextCreative fall back to it if the
            // client-targeted creative fails.
            mAdResult.ad.resetAttemptedLoad();

            // previousLoadTime records how long the replaced load had run, or 0 when idle, before
            // the clock restarts.
            long previousLoadTime = 0;
            if (getLoadState() != Interstitial.LoadState.IDLE) {
                previousLoadTime = System.currentTimeMillis() - mLoadStartTime;
            }
            // restart the clock so that we get a full ad load time.
            mLoadStartTime = System.currentTimeMillis();

            getReportService().reportRestartLoadAd(nextAd, getAdSlotName(), getAdSlotType(), mLoadState.getJsonValue(), previousLoadTime);

            // Records whether the switch interrupted a load or replaced a finished one.
            mRestartState = mLoadState == Interstitial.LoadState.LOADING_AD ? AdEvent.RestartState.Loading : AdEvent.RestartState.Complete;

            mCloseDelaySec = nextAd.getInterstitialCloseDelay();
            if (mCloseDelaySec < 0) {
                mCloseDelaySec = getConfiguration().getDefaultInterstitialCloseDelaySeconds();
            }
            if (mCreativeAdapter != null) {
                onBeforeDestroy(mCreativeAdapter);
                mCreativeAdapter.destroyAd();
                mCreativeAdapter = null;
            }
            mCreativeAdapter = nextAdCreative;
            mAdResult.ad = nextAd;
            mLoadState = Interstitial.LoadState.LOADING_AD;

            onCreatedCreativeAdapter(mCreativeAdapter);
            loadAdCreative();
            return true;
        }

        return false;
    }

    /**
     * Reads mRetryCount before retryLoad increments it, so the first retry uses iteration 0.
     * Example: base 2 s and exponent 2 give waits of 2000, 4000 and 8000 ms.
     */
    private void waitAndRetryLoad() {
        long retryWaitMS = getRetryWaitDurationMS(mRetryCount);
        getHandler().postDelayed(mRetryLoadRunnable, retryWaitMS);
        AdLog.i(LOG_TAG, "Started retry load timeout for " + retryWaitMS + "ms");
    }

    @Override
    public void addDelegate(InterstitialAdDelegate delegate) {
        // Recorded as the preferred delegate for getVolumeForAd, then added to the shared set like
        // any internal delegate.
        mAdDelegateWithoutDap = delegate;
        addDelegateInternal(delegate);
    }

    @Override
    void addDelegateInternal(InterstitialAdDelegate delegate) {
        mAdDelegates.add(delegate);
    }

    @Override
    public void addExtendedDelegate(ExtendedInterstitialAdDelegate delegate) {
        mExtendedDelegates.add(delegate);
    }

    protected boolean canRetryLoadForConfiguration(AdConfiguration config) {
        return config.shouldRetryInterstitialLoad();
    }

    @Override
    void cancelCloseDelay() {
        if (mCloseDelayRunnable != null) {
            getHandler().removeCallbacks(mCloseDelayRunnable);
            mCloseDelayRunnable = null;
        }
    }

    @Override
    void cancelCreativeLoadTimeout() {
        if (mCreativeLoadTimeoutRunnable != null) {
            if (AdLog.isEnabled()) {
                String lineItemId;
                if (mAdResult == null || mAdResult.ad == null) {
                    lineItemId = "null";
                } else {
                    lineItemId = Long.toString(mAdResult.ad.getLineItemId());
                }
                AdLog.i(LOG_TAG, "Cancel the timeout thread for this creative with LineItem[" + lineItemId + "]");
            }
            getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
            mCreativeLoadTimeoutRunnable = null;
        }
    }

    @Override
    void cancelDisplayTimeout() {
        AdLog.d(LOG_TAG, "cancelDisplayTimeout");
        if (mDisplayTimeoutRunnable != null) {
            getHandler().removeCallbacks(mDisplayTimeoutRunnable);
            mDisplayTimeoutRunnable = null;
        }
    }

    /**
     * cancel(true) may interrupt an expiry reload that is already running. Both references are
     * cleared so startExpiryTimeout can schedule a new one.
     */
    @Override
    void cancelExpiryTimeout() {
        AdLog.d(LOG_TAG, "cancelExpiryTimeout");
        if (mExpiryTimeoutRunnable != null) {
            if (mExpiryTimeoutFuture != null) {
                mExpiryTimeoutFuture.cancel(true);
                mExpiryTimeoutFuture = null;
            }
            mExpiryTimeoutRunnable = null;
        }
    }

    /**
     * Chooses an adapter by creative type. Rich items with internal feature access also get
     * mFBDelegate and the configuration. Unhandled types are logged and return null, which
     * loadNextCreative reports as ContentUnsupported before skipping the item.
     */
    CreativeAdapter createCreativeAdapter(LineItem lineItem) {
        switch (lineItem.getAdCreativeType()) {
            case Image:
                return new ImageCreativeAdapter(lineItem, ImageCreativeAdapter.PlacementType.Interstitial, this, getReportService());
            case Rich:
                if (lineItem.hasInternalFeaturesAccess()) {
                    return new MRAIDInternalCreativeAdapter(lineItem, MRAIDWebView.PlacementType.Interstitial, this, mFBDelegate, getReportService(), getConfiguration());
                } else {
                    return new MRAIDCreativeAdapter(lineItem, MRAIDWebView.PlacementType.Interstitial, this, getReportService(), null, null);
                }
            case ThirdParty:
                return thirdPartyCreativeHandler(lineItem, CreativeAdapterType.CreativeInterstitialAdapter);
            case Video:
                return new VideoCreativeAdapter(lineItem, this, getReportService());
            case Cmp:
              return new ConsentManagementCreativeAdapter(lineItem, this, getReportService());
            case MediationDebugger:
                return new MediationDebuggerCreativeAdapter(lineItem, this, getReportService());
        }
        AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + lineItem.getAdCreativeType() + ", " + lineItem.getProviderId() + "]");
        return null;
    }

    public void decrementActiveNumOfSurfacingPoints() {
        decrementActiveNumOfSurfacingPoints(this);
    }

    /**
     * Observers are told first, while the surfacing count still shows the other holders.
     */
    @Override
    public void destroy() {
        notifyFullScreenAdObserversAdDestroyed();
        destroyInternal();
    }

    /**
     * When destruction is deferred, mFBDelegate and the delegates stay in place. The executor is
     * shut down last with shutdownNow, which drops queued reservebid and expiry tasks.
     */
    @Override
    void destroyInternal() {
        resetReservebidState();
        super.destroy();
        if (!mDestroyDeferred) {
            mFBDelegate = null;
            mAdDelegates = new HashSet<>();
        }
        if (mPrebidContext != null) {
            mPrebidContext.shutdown();
        }
        executor.shutdownNow();
    }

    /**
     *
     * @return the AdCreativeType key that the ad currently loaded
     */
    @Override
    public String getAdCreativeType() {
        if (mAdResult != null &&
                mAdResult.ad != null &&
                mAdResult.ad.getAdCreativeType() != null) {
            return mAdResult.ad.getAdCreativeType().getKey();
        }
        return null;
    }

    @Override
    public BrandedHudIcon getBrandedHudIcon() {
        if(mAdResult == null) {
            return null;
        }
        LineItem studLineItem = mAdResult.ad;
        if (studLineItem != null && isAvailable()) {
            for (AdContent content : studLineItem.getAdContents()) {
                if(content != null) {
                    if(content.getContentClass().equals(AdContent.ContentClass.BRANDED_ASSET)) {
                        if (!TextUtils.isEmpty(content.getPayload())) {
                            BrandedHudIcon brandedHudIcon = new BrandedHudIcon(content.getPayload(), content.getOfferText(), content.getOfferSubText(), content.getHeight(), content.getWidth());
                            return brandedHudIcon;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the live set, not a copy. reset and resetStatesForSharedAd replace the set, so a
     * reference held before that no longer reflects later changes.
     */
    public Set<InterstitialAdDelegate> getDelegates() {
        return mAdDelegates;
    }

    @Override
    public LoadedAdDetails getInternalLoadedAdDetails() {
        return mInternalLoadedAdDetails;
    }

    @Override
    public LoadedAdDetails getLoadedAdDetails() {
        return mLoadedAdDetails;
    }

    /**
     * Priority comes from the line item of a base creative adapter. Any other adapter kind, or no
     * adapter, gives LOWEST_PRIORITY.
     */
    int getPriority() {
        LineItem creativeLineItem = getCreativeLineItem();
        if (creativeLineItem != null) {
            return creativeLineItem.getPriority();
        }
        return LOWEST_PRIORITY;
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    /**
     * Uses the adapter's revenue when it is known, else LOWEST_REVENUE (0.0).
     */
    double getRevenue() {
        if (mCreativeAdapter != null && mCreativeAdapter.getRevenue() != null) {
            return mCreativeAdapter.getRevenue();
        }
        return LOWEST_REVENUE;
    }

    /**
     * @return the volume reported by a registered delegate, or 1.0f when no delegate is registered.
     */
    @Override
    public float getVolumeForAd() {
        float vol = 1.0f;

        if(mAdDelegates != null && mAdDelegates.isEmpty() == false) {
            if(mAdDelegateWithoutDap != null) {
                //Prefer the delegate registered through addDelegate.
                vol = mAdDelegateWithoutDap.getVolumeForAd(getAdSlotName());
            } else {
                //Otherwise ask the first registered delegate.
                InterstitialAdDelegate nextDelegate = mAdDelegates.toArray(new InterstitialAdDelegate[0])[0];
                vol = nextDelegate.getVolumeForAd(getAdSlotName());
            }
        }

        return vol;
    }

    public boolean hasNonDapDelegate() {
        return mAdDelegateWithoutDap != null;
    }

    /**
     * True only when more than one surfacing point currently holds this controller.
     */
    protected boolean hasOtherSurfacingPoints() {
        if (!mActiveNumOfSurfacingPoints.containsKey(this)) {
            return false;
        }
        return mActiveNumOfSurfacingPoints.get(this) > 1;
    }

    @Override
    public boolean isAvailable() {
        // Available means ready and, unless eager reload is enabled, still within the precache
        // TTL.
        return getLoadState() == Interstitial.LoadState.AD_READY && !isPrecacheExpired();
    }

    @Override
    public boolean isCloseAllowed() {
        return mCloseAllowed;
    }

    @Override
    protected void loadAd() {
        if (getLoadState() != Interstitial.LoadState.IDLE) {
            // Only load from the idle state.
            return;
        }
        // Reservebid state left from a previous ad is cleared before a new request starts.
        resetReservebidState();
        super.loadAd();

        mRequestStartTime = System.currentTimeMillis();
        addConsentManagementValuesToTargetingParameters();
        String lastNetwork = getLastLoadedNetworkName();
        if (lastNetwork != null) {
            addTargetingParameter(
                "lastLoadedNetworkName",
                new AdTargetingValue(lastNetwork)
            );
        }

        addDemandParametersToTargeting();

        // The request carries only this slot, the request id, the targeting gathered above and the
        // configured cap on line items. The answer arrives in onSelectAdsComplete.
        getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), mRequestId, getLocalTargetingParameters(), getConfiguration().getMaxInterstitialLineItems(), this);
        MeldelixAdsManager.makeTrackCall("ZADE_tracing", "i12_loadAd", getAdSlotName(), null, null, null, Integer.toString(getConfiguration().getMaxInterstitialLineItems()), "madeSelectAdsCall");
    }

    @Override
    void notifyDelegatesDismissedAd() {
        // Loaded-ad details are rebuilt before the display, dismiss and load notices, so delegates
        // that read getLoadedAdDetails see the current adapter.
        setLoadedAdDetails();

        Iterator<InterstitialAdDelegate> dCopy = createAdDelegatesIterator();
        while(dCopy.hasNext()) {
            InterstitialAdDelegate nextDelegate = dCopy.next();
            nextDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted, mSurfaceName);
        }
        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDCopy = createExtendedAdDelegatesIterator();
            while (extendedDCopy.hasNext()) {
                ExtendedInterstitialAdDelegate nextDelegate = extendedDCopy.next();
                nextDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted, mSurfaceName);
            }
        }
    }

    @Override
    void notifyDelegatesDisplayedAd() {
        setLoadedAdDetails();

        Iterator<InterstitialAdDelegate> dCopy = createAdDelegatesIterator();
        while(dCopy.hasNext()) {
            InterstitialAdDelegate nextDelegate = dCopy.next();
            nextDelegate.onDisplayedAd(getAdSlotName(), mSurfaceName);
        }
        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDCopy = createExtendedAdDelegatesIterator();
            while (extendedDCopy.hasNext()) {
                ExtendedInterstitialAdDelegate nextDelegate = extendedDCopy.next();
                nextDelegate.onDisplayedAd(getAdSlotName(), mSurfaceName);
            }
        }
    }

    @Override
    void notifyDelegatesFailedMemoryThreshold(String stage) {
        Iterator<InterstitialAdDelegate> dCopy = createAdDelegatesIterator();
        while(dCopy.hasNext()) {
            InterstitialAdDelegate nextDelegate = dCopy.next();
            nextDelegate.onFailedMemoryThreshold(stage, getAdSlotName(), mSurfaceName);
        }
        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDCopy = createExtendedAdDelegatesIterator();
            while (extendedDCopy.hasNext()) {
                ExtendedInterstitialAdDelegate nextDelegate = extendedDCopy.next();
                nextDelegate.onFailedMemoryThreshold(stage, getAdSlotName(), mSurfaceName);
            }
        }
    }

    @Override
    void notifyDelegatesFailedToDisplayAd(boolean continueLoading, AdLifeCycleCallbackDetails displayAdResultDetails) {
        Iterator<InterstitialAdDelegate> dCopy = createAdDelegatesIterator();
        while(dCopy.hasNext()) {
            InterstitialAdDelegate nextDelegate = dCopy.next();
            nextDelegate.onFailedToDisplayAd(getAdSlotName(), continueLoading, mSurfaceName);
        }
        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDCopy = createExtendedAdDelegatesIterator();
            while (extendedDCopy.hasNext()) {
                ExtendedInterstitialAdDelegate nextDelegate = extendedDCopy.next();
                nextDelegate.onFailedToDisplayAd(getAdSlotName(), continueLoading, mSurfaceName, displayAdResultDetails);
            }
        }
    }

    @Override
    void notifyDelegatesFailedToLoadAd(AdLifeCycleCallbackDetails loadAdResultDetails) {
        Iterator<InterstitialAdDelegate> dCopy = createAdDelegatesIterator();
        while(dCopy.hasNext()) {
            InterstitialAdDelegate nextDelegate = dCopy.next();
            nextDelegate.onFailedToLoadAd(getAdSlotName());
        }
        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDCopy = createExtendedAdDelegatesIterator();
            while (extendedDCopy.hasNext()) {
                ExtendedInterstitialAdDelegate nextDelegate = extendedDCopy.next();
                nextDelegate.onFailedToLoadAd(getAdSlotName(), loadAdResultDetails);
            }
        }
    }

    @Override
    void notifyDelegatesLoadedAd(AdLifeCycleCallbackDetails loadAdResultDetails) {
        setLoadedAdDetails();

        Iterator<InterstitialAdDelegate> dCopy = createAdDelegatesIterator();
        while(dCopy.hasNext()) {
            InterstitialAdDelegate nextDelegate = dCopy.next();
            nextDelegate.onLoadedAd(getAdSlotName());
        }
        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDCopy = createExtendedAdDelegatesIterator();
            while (extendedDCopy.hasNext()) {
                ExtendedInterstitialAdDelegate nextDelegate = extendedDCopy.next();
                nextDelegate.onLoadedAd(getAdSlotName(), loadAdResultDetails);
            }
        }
    }

    @Override
    void notifyDelegatesLoadedAdInternal() {
        // The internal load notice goes only to base delegates; extended delegates get none.
        setInternalLoadedAdDetails();

        Iterator<InterstitialAdDelegate> dCopy = createAdDelegatesIterator();
        while(dCopy.hasNext()) {
            InterstitialAdDelegate nextDelegate = dCopy.next();
            nextDelegate.onLoadedAdInternal(getAdSlotName());
        }
    }

    @Override
    void notifyDelegatesSkippedAd() {
        Iterator<InterstitialAdDelegate> dCopy = createAdDelegatesIterator();
        while(dCopy.hasNext()) {
            InterstitialAdDelegate nextDelegate = dCopy.next();
            nextDelegate.onSkippedAd(getAdSlotName());
        }
        if (!mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedInterstitialAdDelegate> extendedDCopy = createExtendedAdDelegatesIterator();
            while (extendedDCopy.hasNext()) {
                ExtendedInterstitialAdDelegate nextDelegate = extendedDCopy.next();
                nextDelegate.onSkippedAd(getAdSlotName());
            }
        }
    }

    @Override
    public String offerImageUrl() {
        if(mAdResult == null) {
            return null;
        }
        LineItem studLineItem = mAdResult.ad;
        if (studLineItem != null && isAvailable()) {
            for (AdContent content : studLineItem.getAdContents()) {
                if(content != null && content.getContentClass() == AdContent.ContentClass.BRANDED_ASSET) {
                    if (!TextUtils.isEmpty(content.getPayload())) {
                        return content.getPayload();
                    }
                }
            }
        }
        return null;
     }

    @Override
    public void onAdCollapsed() {
        // No-op.
    }

    @Override
    public void onAdResized() {
        // No-op.
    }

    @Override
    public void onClickedAd(CreativeAdapter creativeAdapter) {
        // Delegates hear about clicks only for interstitial-slot line items. The base click
        // handling runs for every click.
        if (mAdResult.ad.getAdSlotType().equals(LineItem.AdSlotType.Interstitial)) {
            Iterator<InterstitialAdDelegate> dCopy = createAdDelegatesIterator();
            while (dCopy.hasNext()) {
                InterstitialAdDelegate adDelegate = dCopy.next();
                adDelegate.onClickedAd(getAdSlotName(), mSurfaceName);
            }
            if (!mExtendedDelegates.isEmpty()) {
                Iterator<ExtendedInterstitialAdDelegate> extendedDCopy = createExtendedAdDelegatesIterator();
                while (extendedDCopy.hasNext()) {
                    ExtendedInterstitialAdDelegate nextDelegate = extendedDCopy.next();
                    nextDelegate.onClickedAd(getAdSlotName(), mSurfaceName);
                }
            }
        }

        super.onClickedAd(creativeAdapter);
    }

    @Override
    public void onFailedToLoadAd(CreativeAdapter failedCreative, String msg, AdLifeCycleCallbackDetails loadAdResultDetails) {
        // Callbacks from an adapter that has since been replaced are ignored.
        if (mCreativeAdapter != failedCreative) {
            return;
        }
        cancelCreativeLoadTimeout();
        // Failures of non-third-party creatives are reported against the slot and request.
        // Third-party failures mark the provider as failed, report the line item and a lost
        // auction result, and keep the message as the last provider error. In both cases the
        // fallback then moves on.
        if (mAdResult == null ||
                mAdResult.ad == null ||
                mAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
            getReportService().reportFailedLoadLineItem(getAdSlotName(), mRequestId, null, (System.currentTimeMillis() - mLoadStartTime), AdEvent.FailedLoadLineItemCause.LoadContentFailed, msg);
        } else {
            mProviderFailed = true;

            getReportService().reportFailedLoadLineItem(mAdResult.ad, (System.currentTimeMillis() - mLoadStartTime), AdEvent.FailedLoadLineItemCause.ProviderFailed, msg);

            getReportService().reportAuctionResults(
              failedCreative.getPublisherRevenue(),
              mAdResult.ad.getLineItemId(),
              mAdResult.ad.getCreativeId(),
              mAdResult.ad.getBidfloorEvaluationExpressionId(),
              mAdResult.ad.getImpressionId(),
              getTargetingKeywordsForReporting(failedCreative),
              false,
              msg
            );

            mLastProviderError = msg;
        }

        loadNextCreative(loadAdResultDetails);
    }

    @Override
    public void onLoadedAd(CreativeAdapter loadedCreative, AdLifeCycleCallbackDetails loadAdResultDetails) {
        // The network name is recorded before the current-adapter check, so a replaced adapter
        // that loads late still sets it.
        setLastLoadedNetworkName(loadedCreative.getEosNetworkName());

        // For the current adapter, the overall and display timers stop and the expiry timer starts
        // before the base handling. A first-party network then gets a reservebid skip report.
        if (mCreativeAdapter == loadedCreative) {
            cancelLoadTimeout();
            cancelDisplayTimeout();
            startExpiryTimeout();
            super.onLoadedAd(loadedCreative, loadAdResultDetails);
            skipReservebidIfFirstPartyAd(loadedCreative.getNetworkType());
        }
    }

    @Override
    public void onLoadedAd(ReservebidCreativeAdapter loadedCreative, AdLifeCycleCallbackDetails loadAdResultDetails) {
        // Reservebid-capable loads skip the current-adapter check. The adapter is kept for
        // scheduleReservebid, which runs after the base handling.
        mReservebidCreativeAdapter = loadedCreative;
        setLastLoadedNetworkName(loadedCreative.getEosNetworkName());
        cancelLoadTimeout();
        cancelDisplayTimeout();
        startExpiryTimeout();
        super.onLoadedAd((CreativeAdapter) loadedCreative, loadAdResultDetails);
        scheduleReservebid();
    }

    @Override
    public void onPauseActivity() {
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCallerActivityPause();
        }
    }

    @Override
    public void onReceivedIlrd(String base64EncodedPurchaseData) {
        sendIlrdToClient(mAdResult, mCreativeAdapter);
        reportImpressionIlrd();
    }

    @Override
    public void onReservebidAdLoadFailed(ReservebidCreativeAdapter failedCreative, boolean noFill) {
        synchronized (mReservebidLock) {
            // Stale adapters and closed sessions are ignored. Otherwise the outcome is reported as
            // no better price on no-fill, or as a load failure, and the reservebid is released.
            if (mCreativeAdapter != failedCreative || mReservebidSession == null) {
                return;
            }
            mReservebidSession.onLoadComplete();
            getReportService().reportReservebidAborted(
                    getAdSlotName(),
                    mAdResult.ad.getImpressionId(),
                    mReservebidSession.getReservebidAdUnitId(),
                    mReservebidSession.calculateLoadTime(),
                    noFill ?
                            AdEvent.ReservebidAbortCause.FailedToFetchABetterPrice :
                            AdEvent.ReservebidAbortCause.LoadFailed
            );
            terminateReservebid();
        }
    }

    @Override
    public void onReservebidAdLoaded(ReservebidCreativeAdapter creativeAdapter, double bidFloor) {
        synchronized (mReservebidLock) {
            if (mCreativeAdapter != creativeAdapter) {
                return;
            }
            if (mReservebidSession == null) {
                return;
            }

            mReservebidSession.onLoadComplete();

            // Once the primary has been shown, a late reservebid can no longer replace it and is
            // released.
            if (mAdShown) {
                AdLog.d(LOG_TAG, "onReservebidAdLoaded: Ignoring because primary ad was already shown");
                terminateReservebid();
                return;
            }

            final double revenuePrimary = creativeAdapter.getRevenue();
            final double revenueReservebid = bidFloor;
            // The reservebid wins only when its bid floor is strictly above the primary revenue.
            // Example: primary 1.20 and floor 1.20 are aborted as BidfloorDisrespected; a floor of
            // 1.25 is promoted.
            if (revenuePrimary >= revenueReservebid) {
                AdLog.d(LOG_TAG, "onReservebidAdLoaded: Reservebid revenue not greater than primary. " + "Primary="+revenuePrimary+" Reservebid="+revenueReservebid);
                getReportService().reportReservebidAborted(
                        getAdSlotName(),
                        mAdResult.ad.getImpressionId(),
                        mReservebidSession.getReservebidAdUnitId(),
                        mReservebidSession.calculateLoadTime(),
                        AdEvent.ReservebidAbortCause.BidfloorDisrespected
                );
                terminateReservebid();
                return;
            }

            creativeAdapter.promoteReservebidAd();
            onReservebidAdPromoted(creativeAdapter);
            getReportService().reportReservebidAdLoaded(
                    getAdSlotName(),
                    mAdResult.ad.getImpressionId(),
                    creativeAdapter.getCreativeId(),
                    mReservebidSession.getReservebidAdUnitId(),
                    creativeAdapter.getNetworkType(),
                    creativeAdapter.getLoadedAdRevenue(),
                    revenueReservebid,
                    mReservebidSession.calculateLoadTime(),
                    creativeAdapter.getNetworkType()
            );
        }
    }

    /**
     * Notifies the implementor that the reservebid ad creative was promoted to primary.
     */
    protected void onReservebidAdPromoted(ReservebidCreativeAdapter creativeAdapter) {

    }

    @Override
    public void onResumeActivity() {
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCallerActivityResume();
        }
    }

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlots) {
        MeldelixAdsManager.makeTrackCall("ZADE_tracing", "i12_selectAdsDidComplete", getAdSlotName(), null, null, null, Integer.toString(adSlots.size()), Long.toString(System.currentTimeMillis() - mRequestStartTime));
        // Results for any request other than the latest are dropped. The tracing call above still
        // runs for them.
        if (mRequestId == null || !mRequestId.equals(requestId)) {
            return;
        }

        // The previous PrebidContext is shut down and cleared, so loadNextCreative starts a fresh
        // chain for this result.
        if (mPrebidContext != null) {
            mPrebidContext.shutdown();
        }
        mPrebidContext = null;
        mAdResult = null;
        // Only the first slot result is used, since the request names a single slot.
        if (adSlots.size() > 0) {
            mAdResult = adSlots.get(0);
        }

        if (mAdResult == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null", null);
            return;
        }

        // A non-empty unfulfilled bitmask from the server fails the load before any creative is
        // tried.
        if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled, mAdResult.errorMessage, null);
            return;
        }

        mRetryCount = 0;

        // The overall deadline bounds the retry cycle. When retries are off, the walk ends at the
        // last candidate without it.
        if (canRetryLoad()) {
            startLoadTimeout();
        }

        // Starts as Unfulfilled; loadNextCreative changes it when a candidate fails.
        mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;
        loadNextCreative();
    }

    @Override
    public void pauseCloseDelayTimer() {
        // Example: a 5 s delay paused 2000 ms after it started leaves 3000 ms for
        // resumeCloseDelayTimer.
        long timeElapsed = System.currentTimeMillis() - mCloseDelayStartTime;
        mRemainingCloseDelay = mCloseDelaySec * 1000L - timeElapsed;
        cancelCloseDelay();
    }

    @Override
    public void precache() {
        // A failed controller is fully reset and then reloaded. An expired ready ad is discarded
        // and then reloaded. A controller that is loading or ready re-notifies when ready and
        // returns, so repeated precache calls don't start parallel loads.
        if (getLoadState() == Interstitial.LoadState.FAILED) {
            reset(true);
        } else if (isPrecacheExpired()) {
            discardPrecache();
        } else if (getLoadState() != Interstitial.LoadState.IDLE) {
            if (getLoadState() == Interstitial.LoadState.AD_READY) {
                notifyDelegatesLoadedAdInternal();
                notifyDelegatesLoadedAd(mCachedAdLifeCycleCallbackDetails);
            }
            return;
        }

        // Pretend mode does not stop the real load below.
        if(mPretendToShowAd) {
            //In pretend mode, report a successful ad load to the delegates.
            notifyDelegatesLoadedAdInternal();
            notifyDelegatesLoadedAd(null);
        }

        // With the memory feature on, memory stats are reported before and after the request. If
        // the threshold check is also enabled and fails, the load fails with MemoryThreshold and
        // no request is sent.
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            AdLog.m(LOG_TAG,"precaching " + getAdSlotName(), getActivityContext());

            HashMap<String,Object> memoryThresholdInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "Precaching " + getAdSlotName());
            getReportService().reportMemoryStats(
                    getAdSlotName(),
                    null,
                    AdEvent.MemoryState.BeforePrecache,
                    (Long) memoryThresholdInfo.get("USED_PSS"),
                    (Long) memoryThresholdInfo.get("AVAILABLE_PSS"),
                    MeldelixAdsManager.getMemoryThreshold(),
                    (Long) memoryThresholdInfo.get("THRESHOLD_PSS"),
                    (Long) memoryThresholdInfo.get("TOTAL_DEVICE_MEM"),
                    (String) memoryThresholdInfo.get("MESSAGE")
            );
            if (MeldelixAdsManager.isMemoryThresholdEnabled()) {
                if (!(boolean) memoryThresholdInfo.get("IS_WITHIN_MEMORY_THRESHOLD")) {
                    handleAdLoadFailure(
                            AdEvent.FailedLoadAdCause.MemoryThreshold,
                            (String) memoryThresholdInfo.get("MESSAGE"),
                            null);
                    return;
                }
            }
        }
        loadAd();
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            HashMap<String, Object> memoryThresholdInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After precaching " + getAdSlotName());
            getReportService().reportMemoryStats(
                    getAdSlotName(),
                    null,
                    AdEvent.MemoryState.AfterPrecache,
                    (Long) memoryThresholdInfo.get("USED_PSS"),
                    (Long) memoryThresholdInfo.get("AVAILABLE_PSS"),
                    MeldelixAdsManager.getMemoryThreshold(),
                    (Long) memoryThresholdInfo.get("THRESHOLD_PSS"),
                    (Long) memoryThresholdInfo.get("TOTAL_DEVICE_MEM"),
                    (String) memoryThresholdInfo.get("MESSAGE")
            );
        }
    }

    public void removeDelegate(InterstitialAdDelegate delegate) {
        mAdDelegates.remove(delegate);
    }

    public void removeExtendedDelegate(ExtendedInterstitialAdDelegate delegate) {
        mExtendedDelegates.remove(delegate);
    }

    @Override
    protected void reset(boolean clearOnlyAdsAndPlacements) {
        // The public single-argument reset always takes the full path, which also drops delegates,
        // observers and the registry entry.
        reset(clearOnlyAdsAndPlacements, true);
    }

    @Override
    public void resetReportingAdSlotName() {
        setReportingAdSlotName(getAdSlotName());
    }

    @Override
    void resetStatesForSharedAd() {
        mInterstitialControllers.remove(getAdSlotName());
        mAdDelegateWithoutDap = null;
        mAdDelegates = new HashSet<>();
        mFullScreenAdObservers = new HashSet<>();
        mActiveNumOfSurfacingPoints.remove(this);
    }

    @Override
    public void restartCloseDelay() {
        cancelCloseDelay();
        startCloseDelay();
    }

    @Override
    public void resumeCloseDelayTimer() {
        // Only a positive remainder is posted. The remainder is cleared in either case, so a
        // second resume does nothing.
        if (mRemainingCloseDelay > 0) {
            mCloseDelayRunnable = new Runnable() {
                public void run() {
                    setCloseAllowed(DismissalOptions.CloseButtonPosition.NONE);
                }
            };
            getHandler().postDelayed(mCloseDelayRunnable, mRemainingCloseDelay);
        }
        mRemainingCloseDelay = 0;
    }

    @Override
    public void setCloseAllowed(DismissalOptions.CloseButtonPosition position) {
        mCloseAllowed = true;
        if (mCreativeAdapter != null) {
            mCreativeAdapter.onCloseAllowedChanged(DismissalOptions.CloseButtonPosition.NONE);
        }
    }

    void setExecutorForTests(ScheduledThreadPoolExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void setFacebookDelegate(FacebookDelegate fbDelegate) {
        mFBDelegate = fbDelegate;
    }

    /**
     * Cleared first, so without publisher revenue the details read as null rather than those of an
     * earlier ad.
     */
    protected void setInternalLoadedAdDetails() {
        mInternalLoadedAdDetails = null;
        if(hasRevenue()) {
            mInternalLoadedAdDetails = new LoadedAdDetails(mAdResult.ad, mCreativeAdapter);
        }
    }

    /**
     * Also requires the onLoaded ilrd flag, and is likewise cleared first.
     */
    protected void setLoadedAdDetails() {
        mLoadedAdDetails = null;
        if (canSetLoadedAdDetails()) {
            mLoadedAdDetails = new LoadedAdDetails(mAdResult.ad, mCreativeAdapter);
        }
    }

    @Override
    public void setReportingAdSlotName(String reportingAdSlotName) {
        // Empty names are ignored. A set name is also copied onto the selected line item, if there
        // is one.
        if (!TextUtils.isEmpty(reportingAdSlotName)) {
            super.setReportingAdSlotName(reportingAdSlotName);
            if (mAdResult != null && mAdResult.ad != null) {
                //If there's an ad already loaded, set the reportingAdSlotName for the
                //lineItem that was selected so that we can be aware of the reporting adslot name
                mAdResult.ad.setReportingAdSlotName(reportingAdSlotName);
            }
        }
    }

    /**
     * @return
     * true    - the ad should be shown.
     * false   - the ad should be skipped.
     */
    protected boolean shouldShowAd() {
        final int defaultAdFrequency = getConfiguration().getDefaultInterstitialAdFrequency();

        // Frequency is a percentage: 0 or less never shows and 100 or more always shows. Otherwise
        // nextInt(100)+1 gives a roll from 1 to 100, and the ad shows when the roll is at most the
        // frequency. Example: 30 shows on rolls 1 to 30, a 30% chance.
        if (defaultAdFrequency <= 0) {
            return false;
        } else if (defaultAdFrequency >= 100) {
            return true;
        }

        int n = mRandom.nextInt(100) + 1;

        if ( n <= defaultAdFrequency) {
            return true;
        }
        return false;
    }

    public void show(Activity contextActivity, String surfaceName) {
        show(contextActivity, false, surfaceName);
    }

    @Override
    protected void show(Activity contextActivity, boolean precachedOnly, String surfaceName) {
        // A show while something is displayed is ignored.
        if (getDisplayState() != Interstitial.DisplayState.IDLE) {
            return;
        }
        //If this show was picked to be skipped, only report and notify the skip.
        if (mPretendToShowAd) {
            getReportService().reportSkippedAd(getReportingAdSlotName(), getAdSlotType());
            notifyDelegatesSkippedAd();
            mPretendToShowAd = !shouldShowAd();
        } else {
            //Discard an expired precache right before showing.
            if (this.isPrecacheExpired()) {
                discardPrecache();
            }
            // Runs after any expired precache was discarded. It may swap the pending or ready ad
            // for a client-targeted one before the base show.
            boolean clientTargetingVideo = tryLoadingClientTargetedCreative();
            // After a switch to a client-targeted creative, precachedOnly is off for this show.
            super.show(contextActivity, (clientTargetingVideo ? false : precachedOnly), surfaceName);
        }
    }

    @Override
    public void show(String surfaceName) {
        show((Activity)null, false, surfaceName);
    }

    @Override
    public void show(boolean precachedOnly, String surfaceName) {
        show((Activity)null, precachedOnly, surfaceName);
    }

    @Override
    protected void showDirectAd(String surfaceName) {
      boolean shouldUseReservebidAdCreative = false;
      boolean isReservebidAdReported = false;
      ReservebidCreativeAdapter reservebidCreativeAdapter = null;
      // While a session is open, mAdShown makes a second show return early, and the choice between
      // reservebid and primary is fixed under the lock. A session that goes unused is cancelled
      // and reported. The chosen adapter shows outside the lock.
      synchronized (mReservebidLock) {
        if (mReservebidSession != null) {
          if (mAdShown) {
            return;
          }
          mAdShown = true;
          reservebidCreativeAdapter = mReservebidCreativeAdapter;
          isReservebidAdReported = isReservebidAd();
          shouldUseReservebidAdCreative = isReservebidAdReported;
          if (!isReservebidAdReported) {
            cancelReservebidAndReport();
          }
        }
      }
      if (shouldUseReservebidAdCreative) {
        reservebidCreativeAdapter.showReservebidAd(surfaceName);
      } else {
        mCreativeAdapter.showDirectAd(surfaceName);
      }
    }

    @Override
    protected void startCloseDelay() {
        mCloseDelayRunnable = new Runnable() {
            public void run() {
                setCloseAllowed(DismissalOptions.CloseButtonPosition.NONE);
            }
        };
        // A delay of zero or less allows closing immediately, without posting the runnable.
        if (mCloseDelaySec > 0) {
            getHandler().postDelayed(mCloseDelayRunnable, mCloseDelaySec * 1000L);
            mCloseDelayStartTime = System.currentTimeMillis();
        } else {
            setCloseAllowed(DismissalOptions.CloseButtonPosition.NONE);
        }
    }

    @Override
    void startCreativeLoadTimeout() {
        if (mAdResult == null || mAdResult.ad == null) {
            AdLog.w(LOG_TAG, "No ad creative, will not start time out");
            return;
        }
        // A negative line-item timeout falls back to the configuration, and a result of 0 or less
        // starts no timer. Example: line item -1 with config 5 gives 5000 ms; line item 0 disables
        // the timer.
        int timeoutSeconds = mAdResult.ad.getProviderTimeout();
        if (timeoutSeconds < 0) {
            timeoutSeconds = getConfiguration().getProviderTimeout();
        }
        if (timeoutSeconds <= 0){
            AdLog.i(LOG_TAG, "Not Starting Creative load time out");
            return;
        }
        if (mAdResult.ad == mAdResult.lastAd) {
            //Do not set creative timeout on the last creative.
            AdLog.i(LOG_TAG, "Not Starting Creative load time out");
            return;
        }
        if (AdLog.isEnabled()) {
            String lineItemId;
            if (mAdResult == null || mAdResult.ad == null) {
                lineItemId = "null";
            } else {
                lineItemId = Long.toString(mAdResult.ad.getLineItemId());
            }
            AdLog.i(LOG_TAG, "Start to load this creative with LineItem[" + lineItemId + "] with timeout " + timeoutSeconds + "s");
        }
        mCreativeLoadTimeoutRunnable = new Runnable() {
            public void run() {
                onCreativeLoadTimeout();
            }
        };
        getHandler().postDelayed(mCreativeLoadTimeoutRunnable, timeoutSeconds * 1000L);
    }

    @Override
    void startDisplayTimeout() {
        // Configured seconds are converted to ms. onDisplayTimeout fails the load unless a load
        // callback cancels the timer first.
        long timeoutMS = getConfiguration().getDefaultInterstitialTimeoutSeconds() * 1000L;
        AdLog.d(LOG_TAG, "startDisplayTimeout: " + timeoutMS);
        mDisplayTimeoutRunnable = new Runnable() {
            public void run() {
                onDisplayTimeout();
            }
        };
        getHandler().postDelayed(mDisplayTimeoutRunnable, timeoutMS);
    }

    @Override
    void startExpiryTimeout() {
        // Only with eager reload on, a TTL timer runs retryPrecache on the executor instead of
        // leaving expiry to isPrecacheExpired at show time. Nothing is scheduled after shutdown.
        if (MeldelixAdsManager.isEagerReloadExpiredAdEnabled()) {
            long timeoutMS = getPrecacheTTL() * 1000L;
            AdLog.d(LOG_TAG, "startExpiryTimeout: " + timeoutMS);
            mExpiryTimeoutRunnable = new Runnable() {
                public void run() {
                    retryPrecache();
                }
            };
            if (!executor.isShutdown()) {
                mExpiryTimeoutFuture = executor.schedule(mExpiryTimeoutRunnable, timeoutMS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Observers are told only on destroy, and only when other surfacing points remain. A full
     * reset replaces this set.
     */
    public void subscribeFullScreenAd(FullScreenAdObserver fsAdObserver) {
        mFullScreenAdObservers.add(fsAdObserver);
    }

    public void unsubscribeFullScreenAd(FullScreenAdObserver fsAdObserver) {
        mFullScreenAdObservers.remove(fsAdObserver);
    }
}
