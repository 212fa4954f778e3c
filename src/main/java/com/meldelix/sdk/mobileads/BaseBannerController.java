/*
 * Runs one banner ad slot through a repeating cycle of request, load, display and rotation. loadAd
 * asks the remote service to select ads, and onSelectAdsComplete queues the first slot result.
 * loadNextCreative then walks that result's line items until one yields a creative adapter, and
 * onLoadedAd and handleAdLoad mark the slot ready before handing off to presentAd. presentAd moves
 * the queued result and adapter (mQueuedAdResult, mQueuedCreativeAdapter) into the displayed pair
 * (mAdResult, mCreativeAdapter) and calls startRotation, which posts a delayed rotate that either
 * shows a ready ad or starts the next load. Container visibility and full-screen ad callbacks
 * pause and resume rotation, while failure paths report telemetry, notify subclass delegates and
 * reschedule rotation or a delayed reload. Every delayed action is posted on the base class
 * handler, and the mDestroyed flag set by destroy makes the later rotation, visibility and load
 * callbacks return early.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.prebid.PrebidContext;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.BannerAdSizes;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Shared banner logic for concrete banner controllers. Subclasses supply the placement type,
 * opacity, creative type, ad unit format, default rotation interval, expanded volume and every
 * delegate notification. The constructor registers the instance as a global full-screen observer,
 * and destroy unregisters it.
 */
abstract class BaseBannerController extends BaseAdSlotController
    implements BannerAd, BannerAdContainerDelegate, CreativeAdapterDelegate,
               SelectAdsListener, FullScreenAdObserver {

    /**
     * Groups the two state enums held in mLoadState and mDisplayState.
     */
    interface Banner {
        /**
         * Load side of the slot. loadAd sets LOADING_AD, and handleAdLoad moves LOADING_AD to
         * AD_READY. handleAdLoadFailure moves only LOADING_AD to FAILED_TO_LOAD_AD. presentAd,
         * destroy and a hide without hidden-load return the state to IDLE.
         */
        public enum LoadState {

            IDLE("idle"),

            LOADING_AD("loading"),

            FAILED_TO_LOAD_AD("failed"),

            AD_READY("ready");

            /**
             * Lower-case string sent in telemetry, for example by reportAttemptAd and
             * reportHiddenImpression.
             */
            private final String mJsonValue;

            LoadState(String jsonValue) {
                mJsonValue = jsonValue;
            }

            public String getJsonValue() {
                return mJsonValue;
            }
        }

        /**
         * Display side of the slot. rotate and onAdContainerVisible set READY_TO_ROTATE while a
         * swap is pending. presentAd sets DISPLAYED_AD, and handleAdFailure turns READY_TO_ROTATE
         * into ROTATION_FAILED. HIDDEN is the starting state and is set again by
         * onAdContainerHidden and destroy.
         */
        public enum DisplayState {

            READY_TO_ROTATE,

            ROTATION_FAILED,

            DISPLAYED_AD,

            HIDDEN;

            /**
             * Maps the display state to the event state used in load reports. ROTATION_FAILED and
             * HIDDEN both fall through to Idle.
             */
            public com.meldelix.sdk.mobileads.model.AdEvent.DisplayState getEventState() {
                if (this == BaseBannerController.Banner.DisplayState.READY_TO_ROTATE) {
                    return AdEvent.DisplayState.Waiting;
                } else if (this == BaseBannerController.Banner.DisplayState.DISPLAYED_AD) {
                    return AdEvent.DisplayState.Displayed;
                } else {
                    return AdEvent.DisplayState.Idle;
                }
            }
        }
    }

    /**
     * Reason attached to reportStoppedRotation: startRotation sends RotationIntervalZero, rotate
     * sends RotationCap once the cap is hit, and onAdContainerHidden sends Disabled when it
     * cancels a pending rotation.
     */
    enum RotationStoppedCause {
        RotationIntervalZero("ROTATION_INTERVAL_ZERO"),
        RotationCap("ROTATION_CAP"),
        Disabled("DISABLED");

        private final String mJsonValue;

        RotationStoppedCause(String jsonValue) {
            mJsonValue = jsonValue;
        }

        public String getJsonValue() {
            return mJsonValue;
        }
    }

    /**
     * Placeholder for network fields when no displayed adapter exists to read them from. It also
     * seeds the reported request id in reportAttemptAd.
     */
    protected static final String EMPTY_STRING = "";

    /**
     * Used by reportImpression when reading the ad group id from the displayed adapter throws.
     */
    private static final String AD_GROUP_ID_MISSING = "adGroupId_missing";

    protected Banner.LoadState mLoadState = Banner.LoadState.IDLE;

    protected Banner.DisplayState mDisplayState = Banner.DisplayState.HIDDEN;

    private static final String LOG_TAG = "BannerController";

    protected final AdContainer mAdContainer;

    /**
     * True when the current load began while no swap was pending, meaning the ad is fetched ahead
     * of its display turn. When true, impression reports carry the time between load completion
     * and display as a discard duration.
     */
    protected boolean mIsPrecache = false;

    /**
     * Set each time rotate counts a new attempt. Displayed and failed reports measure their
     * durations from this moment.
     */
    private long mAttemptStartTime;

    /**
     * Set by loadAdCreative and used for the creative load time passed to reportLoadedAd.
     */
    private long mCreativeLoadStartTime;

    /**
     * Also reset when presentAd reuses the displayed adapter, so the hidden impression report in
     * onLoadedAd covers both new and reused loads.
     */
    private long mCreativeNewAndReusableLoadStartTime;

    /**
     * The one pending rotate post. A non-null value means a rotation is scheduled, and
     * stopRotation removes it.
     */
    private Runnable mRotationDelayRunnable = null;

    /**
     * Pending side-load reload posted by loadAdWithDelay. cancelLoadAdWithDelay removes it.
     */
    private Runnable mLoadAdDelayRunnable = null;

    private FacebookDelegate mFBDelegate = null;

    /**
     * Incremented by rotate only when no load is in flight. Reports send mAttemptCount - 1, so the
     * first attempt counts as 0.
     */
    private int mAttemptCount = 0;

    /**
     * Hide and show timestamps are paired to report how long the slot stayed visible or hidden. A
     * value of 0 means the event has not happened yet, and the report then sends 0.
     */
    private long mLastHiddenTime = 0;

    private long mLastVisibleTime = 0;

    /**
     * Pre-incremented in onAdContainerVisible, so the first enable-rotation report carries 1.
     */
    private int mVisibleCount = 0;

    /**
     * Last cause recorded while falling back through line items. loadNextCreative passes it to
     * handleAdLoadFailure once no items remain.
     */
    private AdEvent.FailedLoadAdCause mFailedLoadAdCause;

    /**
     * Exponent of the side-load backoff. loadAd adds one per request, and startRotation, a hide
     * and destroy reset it to 0.
     */
    private int mLoadCountWhileRotating = 0;

    /**
     * mMaxAdWidth and mMaxAdHeight come from setMaxAdSize. They reach adapter factories through
     * createUserInfoMap and reach reportLoadAd when a mediator type is set.
     */
    private int mMaxAdWidth;

    private int mMaxAdHeight;

    /**
     * Backoff base used only when neither the slot result nor the configuration supplies a
     * positive value.
     */
    private float mDefaultLoadRetryBackOffExponent = 2;

    /**
     * Absolute wall-clock time of the pending rotation. onAdContainerVisible uses it to resume
     * only the remaining delay after a hide.
     */
    protected long mNextScheduledRotationTimeInMs = 0;

    private long mRequestStartTime = 0;

    /**
     * Time from load start to handleAdLoad for the last successful load. Adaptive rotation
     * subtracts it from the next rotation delay.
     */
    private long mRequestDuration = 0;

    /**
     * Set once rotation first starts. onLoadedAd only reschedules rotation for a changed interval
     * while this is true.
     */
    private boolean mIsRotating = false;

    /**
     * Start time of the current rotation period. onLoadedAd uses it to work out how much of a
     * changed interval is left.
     */
    private long mRotationStartTime = 0;

    /**
     * Rotation interval in seconds currently in force. Zero means rotation is off.
     */
    private int mRotationInterval = 0;

    /**
     * Set to 1 when rotation first starts and incremented by each presentAd. rotate compares it
     * with the line item's rotation cap.
     */
    private int mRenderCount = 0;

    /**
     * Renders since the slot last became visible. It is reset on each hide and reported with
     * rotation stop and disable events.
     */
    private int mRenderCountSinceRotationEnabled = 0;

    /**
     * mLastImpressionTime and mLastImpressionId are updated after each reportImpression, so the
     * next impression can report the gap and the previous id.
     */
    private long mLastImpressionTime = 0;

    private String mLastImpressionId = null;

    /**
     * Links an attempt report to a request id. If reportAttemptAd runs first, it generates this id
     * and loadAd adopts it as mRequestId. If loadAd runs first, it stores its new id here, and the
     * next reportAttemptAd reports mRequestId and clears the field. So one attempt and its request
     * share a single id in either order.
     */
    protected String mGeneratedRequestId = null;

    /**
     * Id of the request in flight. onSelectAdsComplete drops results whose id differs, and a hide
     * without hidden-load sets it to null so late results are ignored.
     */
    protected String mRequestId = null;

    /**
     * Result being loaded or ready but not yet shown. Its ad field is the line item chosen by
     * loadNextCreative.
     */
    protected AdSlotResult mQueuedAdResult;

    /**
     * Result currently on screen. Its ad drives the rotation interval, the rotation cap and
     * impression reporting.
     */
    protected AdSlotResult mAdResult;

    /**
     * Adapter whose creative is in mAdContainer. presentAd either replaces it with the queued
     * adapter or reuses it for the next line item.
     */
    protected CreativeAdapter mCreativeAdapter;

    /**
     * Adapter loading or loaded for mQueuedAdResult. At most one exists, because loadNextCreative
     * destroys the previous one before queuing another.
     */
    protected CreativeAdapter mQueuedCreativeAdapter;

    /**
     * Set once by destroy. Rotation, visibility and load callbacks check it to stop work after
     * teardown.
     */
    private volatile boolean mDestroyed = false;

    /**
     * Pending timeout for the queued creative load. cancelCreativeLoadTimeout clears it on
     * success, on failure and on destroy.
     */
    private Runnable mCreativeLoadTimeoutRunnable = null;

    protected LoadedAdDetails mLoadedAdDetails;

    /**
     * Takes the container from the parameters and registers for full-screen ad events, which
     * onFullScreenAdAppeared and onFullScreenAdDismissed use to pause and resume the banner.
     */
    public BaseBannerController(Activity activity, BannerControllerParameters params) {
        super(activity, params);
        mAdContainer = params.mAdContainer;
        AdLog.m(LOG_TAG, "constructor called "+this.getAdSlotName()+" ", this.getActivityContext());
        BaseInterstitialController.registerGlobalFullScreenAdObserver(this);
    }

    protected abstract ImageCreativeAdapter.PlacementType getPlacementType();

    protected abstract float getOpacityForAd(LineItem ad);

    protected abstract LineItem.AdCreativeType getAdCreativeType(LineItem ad);

    /**
     * @return the ad unit format of the creative this controller shows (e.g. banner, medium
     * rectangle, DAP).
     */
    protected abstract String determineAdUnitFormat(CreativeAdapter creativeAdapter);

    /**
     * Describes the queued ad, not the displayed one. It returns null whenever no queued line item
     * or creative type exists.
     */
    @Override
    public String getAdCreativeType() {
        if (mQueuedAdResult != null && mQueuedAdResult.ad != null && mQueuedAdResult.ad.getAdCreativeType() != null) {
            return mQueuedAdResult.ad.getAdCreativeType().getKey();
        }
        else {
            return null;
        }
    }

    public int getMaxAdWidth() {
        return mMaxAdWidth;
    }

    public int getMaxAdHeight() {
        return mMaxAdHeight;
    }

    /**
     * Stores the limits without checking them. They are read later, when loadAd reports the ad
     * size and when adapters are created.
     */
    public void setMaxAdSize(int maxWidth, int maxHeight) {
        mMaxAdWidth = maxWidth;
        mMaxAdHeight = maxHeight;
    }

    /**
     * Empty hooks: presentAd calls beginAdVisibleTime after a display and onAdContainerHidden
     * calls endAdVisibleTime, so subclasses can track visible time.
     */
    protected void beginAdVisibleTime() {}

    protected void endAdVisibleTime() {}

    /**
     * Needs a non-null mQueuedAdResult.ad. The ad's timeout is in seconds; a negative value falls
     * back to the configuration, and zero turns the timeout off. No timeout runs when the chosen
     * ad is the slot's lastAd. For example, a timeout of 5 posts onCreativeLoadTimeout after 5000
     * ms.
     */
    void startCreativeLoadTimeout() {
        int providerTimeout = mQueuedAdResult.ad.getProviderTimeout();
        // Use config value if not specified in the ad
        if (providerTimeout < 0) {
            providerTimeout = this.getConfiguration().getProviderTimeout();
        }

        if (providerTimeout > 0 && mQueuedAdResult.ad != mQueuedAdResult.lastAd) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Starting Creative load time out.");
            }
            // Captures the adapter now so that a timeout firing after the queue has moved on is
            // ignored by onCreativeLoadTimeout.
            final CreativeAdapter creativeAdapter = mQueuedCreativeAdapter;
            mCreativeLoadTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    onCreativeLoadTimeout(creativeAdapter);
                }
            };
            this.getHandler().postDelayed(mCreativeLoadTimeoutRunnable, (long) providerTimeout * 1000);
        }
        else {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Not Starting Creative load time out");
            }
        }
    }

    /**
     * Clearing the field after removal makes repeated calls harmless.
     */
    void cancelCreativeLoadTimeout() {
        if (mCreativeLoadTimeoutRunnable != null) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Cancelling Creative load time out.");
            }
            getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
            mCreativeLoadTimeoutRunnable = null;
        }
    }

    /**
     * Returns seconds. A non-positive interval on the displayed line item falls back to the
     * subclass default, and with nothing displayed it returns 0, which startRotation treats as
     * rotation off.
     */
    private int getRotationInterval() {
        if (mAdResult != null && mAdResult.ad != null) {
            int interval = mAdResult.ad.getRotationInterval();
            if (interval <= 0) {
                interval = this.getDefaultRotationInterval();
            }
            return interval;
        }
        else {
            return 0;
        }
    }

    protected abstract int getDefaultRotationInterval();

    /**
     * These three feature flags are read from the global manager on every call, so their values
     * can change between calls.
     */
    protected boolean isAdaptiveRotateEnabled() {
        return MeldelixAdsManager.isAdaptiveRotateEnabled();
    }

    protected boolean isBannerSideLoadEnabled() {
        return MeldelixAdsManager.isBannerSideLoadEnabled();
    }

    protected boolean isBannerHiddenLoadEnabled() {
        return MeldelixAdsManager.isBannerHiddenLoadEnabled();
    }

    /**
     * Resets the backoff counter before the destroyed check so a new reload cycle starts from a 1
     * s delay. With a displayed ad and a positive interval it schedules rotate. After a failed
     * load it retries at the default interval. Otherwise it reports that rotation stopped and
     * schedules nothing.
     */
    protected void startRotation() {
        mLoadCountWhileRotating = 0;

        if (mDestroyed) {
            return;
        }

        // Starts mRenderCount at 1 so the ad already on screen counts toward the rotation cap.
        if (!mIsRotating) {
            mIsRotating = true;
            mRenderCount = 1;
        }

        mRotationInterval = this.getRotationInterval();

        if (mAdResult != null && mAdResult.ad != null && mRotationInterval > 0) {
            // Cancels any earlier post so only one rotate is ever pending.
            stopRotation();

            mRotationStartTime = System.currentTimeMillis();
            mRotationDelayRunnable = new Runnable() {
                @Override
                public void run() {
                    rotate();
                }
            };
            long rotateDelay = mRotationInterval * 1000L;
            // Adaptive mode subtracts the last request time. For example, a 30 s interval with a
            // 1200 ms request gives 28800 ms.
            if (isAdaptiveRotateEnabled()) {
                // Adaptive rotate subtracts request time from rotation time.
                rotateDelay -= mRequestDuration;
            }
            // When the request took at least the full interval, the delay is 0 or less and rotate
            // runs at once on this call stack.
            if (rotateDelay <= 0) {
                mRotationDelayRunnable.run();
            } else {
                scheduleRotation(rotateDelay);
            }
        } else if (mLoadState == Banner.LoadState.FAILED_TO_LOAD_AD) {
            // If load failed, reschedule rotation using the default rotation interval.
            stopRotation();
            // A failed load leaves no displayed interval to use, so the retry uses
            // getDefaultRotationInterval seconds.
            mRotationDelayRunnable = new Runnable() {
                @Override
                public void run() {
                    rotate();
                }
            };
            scheduleRotation(this.getDefaultRotationInterval() * 1000L);
        } else {
            // Time since the slot last became visible, or 0 if it never has.
            long timeSinceVisible = 0;
            if (mLastVisibleTime != 0)
            {
                timeSinceVisible = System.currentTimeMillis() - mLastVisibleTime;
            }
            this.getReportService().reportStoppedRotation(this.getAdSlotName(), mRequestId,
                    mAdResult, RotationStoppedCause.RotationIntervalZero.getJsonValue(),
                    mRenderCountSinceRotationEnabled, timeSinceVisible);
        }
    }

    /**
     * Records the absolute due time before posting, so a hide and show can resume the remaining
     * part of the delay.
     */
    private void scheduleRotation(long delayMs) {
        mNextScheduledRotationTimeInMs = System.currentTimeMillis() + delayMs;
        this.getHandler().postDelayed(mRotationDelayRunnable, delayMs);
    }

    /**
     * Returns whether a rotation was actually pending. onAdContainerHidden uses the result to
     * decide whether to report a stop.
     */
    protected boolean stopRotation() {
        if (mRotationDelayRunnable != null) {
            this.getHandler().removeCallbacks(mRotationDelayRunnable);
            mRotationDelayRunnable = null;
            return true;
        }
        return false;
    }

    /**
     * A cap of 0 means no cap; with a cap of 5, rotation stops once mRenderCount reaches 5. While
     * visible, rotate marks a swap pending and counts a new attempt unless a load is still
     * running. It then shows a ready ad or starts a load. With side-load enabled it loads only
     * from IDLE, because failed loads are retried by loadAdWithDelay instead.
     */
    protected void rotate() {
        if (mDestroyed) {
            return;
        }

        if (mAdResult != null && mAdResult.ad.getRotationCap() != 0 &&
                mRenderCount >= mAdResult.ad.getRotationCap()) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Not rotating anymore, reached rotation cap of " + mRenderCount);
            }
            long timeSinceVisible = 0;
            if (mLastVisibleTime != 0) {
                timeSinceVisible = System.currentTimeMillis() - mLastVisibleTime;
            }
            this.getReportService().reportStoppedRotation(this.getAdSlotName(), mRequestId,
                    mAdResult, RotationStoppedCause.RotationCap.getJsonValue(),
                    mRenderCountSinceRotationEnabled, timeSinceVisible);
            stopRotation();
            return;
        }

        // A hidden slot is not marked READY_TO_ROTATE, so a load started from here counts as a
        // precache and presentAd will not display its result.
        if (mDisplayState != Banner.DisplayState.HIDDEN) {
            mDisplayState = Banner.DisplayState.READY_TO_ROTATE;

            if (mLoadState != Banner.LoadState.IDLE) {
                long requestDuration = System.currentTimeMillis() - mLoadStartTime;
            }
            if (mLoadState != Banner.LoadState.LOADING_AD) {
                mAttemptCount++;
                mAttemptStartTime = System.currentTimeMillis();
                this.reportAttemptAd();
            }
        }

        if (mLoadState == Banner.LoadState.AD_READY) {
            this.presentAd();
        }
        else if (this.isBannerSideLoadEnabled()) {
            if(mLoadState == Banner.LoadState.IDLE) {
                this.loadAd();
            }
        }
        else if(mLoadState != Banner.LoadState.LOADING_AD) {
            this.loadAd();
        }
    }

    /**
     * Forwards only to the displayed adapter. The click is dropped when nothing is shown.
     */
    @Override
    public void doExplicitClick() {
        if (mCreativeAdapter != null) {
            mCreativeAdapter.doExplicitClick();
        }
    }

    @Override
    public void setFacebookDelegate(FacebookDelegate delegate) {
        mFBDelegate = delegate;
    }

    /**
     * Returns true when the show must be abandoned. Memory stats are reported either way, and the
     * cast values assume the helper map holds every key read here.
     */
    private boolean memoryThreshold() {
        AdLog.m(LOG_TAG, "showing " + this.getAdSlotName(), this.getActivityContext());
        HashMap<String, Object> memoryState = MemoryUtils.getWithinMemoryThresholdInfo(this.getActivityContext(), "SHOW " + this.getAdSlotName());
        this.getReportService().reportMemoryStats(this.getAdSlotName(), null, AdEvent.MemoryState.BeforeShow,
                                            (Long) memoryState.get("USED_PSS"),
                                            (Long) memoryState.get("AVAILABLE_PSS"),
                                            MeldelixAdsManager.getMemoryThreshold(),
                                            (Long) memoryState.get("THRESHOLD_PSS"),
                                            (Long) memoryState.get("TOTAL_DEVICE_MEM"),
                                            (String) memoryState.get("MESSAGE"));
        // Fail the show if memory usage is above the threshold
        if (MeldelixAdsManager.memoryFeatureEnabled && !(Boolean) memoryState.get("IS_WITHIN_MEMORY_THRESHOLD")) {
            // handleAdFailure with false makes it call startRotation itself, so the next rotation
            // is still scheduled after the aborted show.
            handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold, (String) memoryState.get("MESSAGE"), false);
            notifyDelegateFailedMemoryThreshold("SHOW");
            return true;
        }
        return false;
    }

    /**
     * Acts only while a swap is pending, meaning the slot is visible and rotate or
     * onAdContainerVisible asked for it. Otherwise a ready ad stays queued in AD_READY until the
     * next rotate. The memory and isSafeToRotate checks come before any state changes, so an
     * aborted show leaves the queued ad in place.
     */
    protected void presentAd() {
        if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            // A generated id equal to mRequestId means loadAd ran before any attempt was reported
            // for this request. This call reports that attempt and clears the pairing.
            if (mGeneratedRequestId != null && mGeneratedRequestId.equals(mRequestId)) {
                //Log Attempt if Ad waited the entire rotation delay
                this.reportAttemptAd();
            }

            // Read before the swap, because the queued adapter field is cleared below.
            boolean hasQueuedAd = mQueuedCreativeAdapter != null;
            if (MeldelixAdsManager.memoryFeatureEnabled && memoryThreshold()) {
                return;
            }

            // Fails this rotation while the displayed adapter's isSafeToRotate returns false. The
            // queued ad and adapter stay queued for the next try.
            if (mCreativeAdapter != null && ! mCreativeAdapter.isSafeToRotate()) {
                handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "creativeAdapter is not isSafeToRotate", false);
                return;
            }

            // The swap: the queued result becomes the displayed one, and the load state returns to
            // IDLE so the next load can start.
            mDisplayState = Banner.DisplayState.DISPLAYED_AD;
            mLoadState = Banner.LoadState.IDLE;
            mAdResult = mQueuedAdResult;
            mQueuedAdResult = null;

            this.getReportService().reportDisplayedAd(mAdResult.ad,
                                              System.currentTimeMillis() - mAttemptStartTime,
                                              System.currentTimeMillis() - mLoadCompleteTime,
                                              mAttemptCount - 1);
            // Both counters grow by one per display. The first feeds the rotation cap check in
            // rotate.
            mRenderCount++;
            mRenderCountSinceRotationEnabled++;
            //Display
            this.getReportService().reportShowLineItem(this.getAd(mAdResult),
                                               System.currentTimeMillis() - mAttemptStartTime);

            // With a new adapter, it is shown in the container before the old one is destroyed,
            // and then it takes the displayed slot.
            if (hasQueuedAd) {
                onBeforeShow(mQueuedCreativeAdapter, mAdContainer);
                mQueuedCreativeAdapter.showAd(mAdContainer);
                destroyCreativeAdapter();
                mCreativeAdapter = mQueuedCreativeAdapter;
                mQueuedCreativeAdapter = null;
            }
            else {
                // Without a queued adapter, the displayed adapter is reused for the new line item
                // through onReusedAd, and its reload start time is recorded.
                onBeforeReuse(mCreativeAdapter);
                mCreativeNewAndReusableLoadStartTime = System.currentTimeMillis();
                mCreativeAdapter.onReusedAd(mAdResult.ad);
            }

            boolean thirdParty = true;
            if (mAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
                thirdParty = false;
            }
            // The impression is reported here for a newly shown adapter or a non-third-party ad. A
            // reused third-party adapter reports its impression in onLoadedAd once its reload
            // finishes.
            if (hasQueuedAd || !thirdParty) {
                clearLastLoadedNetworkName(); //Clear lastloadednetworkname
                reportImpression();
                // Only non-third-party ads trigger impression-level revenue handling here, using
                // the displayed ad's impression id.
                if(!thirdParty) {
                    this.onReceivedIlrd(this.mAdResult.ad.getImpressionId());
                }
                notifyDelegateDisplayedAd();
            }

            AdLog.m(LOG_TAG, "displaying "+this.getAdSlotName()+" ", this.getActivityContext());

            // Schedules the next rotation from the moment of display.
            startRotation();
            beginAdVisibleTime();

            // Side-load starts preloading the next ad right away. The backoff counter was just
            // reset, so the first delay is 1000 ms.
            if (isBannerSideLoadEnabled()) {
                loadAdWithDelay();
            }

            // Takes a second memory snapshot after the show for comparison with the one taken
            // before it.
            if (MeldelixAdsManager.memoryFeatureEnabled) {
                HashMap<String, Object> memoryState = MemoryUtils.getWithinMemoryThresholdInfo(this.getActivityContext(), "After precaching " + this.getAdSlotName());
                this.getReportService().reportMemoryStats(this.getAdSlotName(), null, AdEvent.MemoryState.AfterShow,
                                                    (Long)memoryState.get("USED_PSS"),
                                                    (Long)memoryState.get("AVAILABLE_PSS"),
                                                    MeldelixAdsManager.getMemoryThreshold(),
                                                    (Long) memoryState.get("THRESHOLD_PSS"),
                                                    (Long) memoryState.get("TOTAL_DEVICE_MEM"),
                                                    (String) memoryState.get("MESSAGE"));
            }
        }
    }

    protected abstract float getVolumeForExpandedBannerAd();

    /**
     * Delegates to the subclass's expanded-banner volume.
     */
    @Override
    public float getVolumeForAd() {

        return this.getVolumeForExpandedBannerAd();
    }

    @Override
    public LoadedAdDetails getLoadedAdDetails() {
        return mLoadedAdDetails;
    }

    /**
     * Request duration is 0 when idle, otherwise the time since loadAd. Network fields come from
     * the displayed adapter, or stay empty when none exists. The id branch is the attempt half of
     * the pairing described at mGeneratedRequestId.
     */
    protected void reportAttemptAd() {

        long requestDuration = 0;

        if (mLoadState != Banner.LoadState.IDLE) {
            requestDuration = System.currentTimeMillis() - mLoadStartTime;
        }
        String networkType = "";
        String networkLineItemId = "";
        String networkLineItemName = "";
        String creativeId = "";

        if (mCreativeAdapter != null) {
            networkType = mCreativeAdapter.getNetworkType();
            networkLineItemId = mCreativeAdapter.getNetworkLineItemId();
            networkLineItemName = mCreativeAdapter.getNetworkLineItemName();
            creativeId = mCreativeAdapter.getCreativeId();
        }
        String reportedRequestId = EMPTY_STRING;
        if (mGeneratedRequestId == null) {
            mGeneratedRequestId = UUID.randomUUID().toString();
            reportedRequestId = mGeneratedRequestId;
        } else {
            reportedRequestId = mRequestId;
            mGeneratedRequestId = null;
        }
        this.getReportService().reportAttemptAd(this.getAdSlotName(), this.getAdSlotType(),
                networkLineItemId, networkLineItemName, creativeId, mLoadState.getJsonValue(),
                requestDuration, mAttemptCount - 1, reportedRequestId,networkType);
    }

    protected void reportFailedAd(AdEvent.FailedAdCause cause, String errorMsg) {
        this.reportFailedAd(cause, errorMsg, null);
    }

    /**
     * Reports against the queued result, with the duration measured from the current attempt's
     * start.
     */
    protected void reportFailedAd(AdEvent.FailedAdCause cause, String errorMsg, String mediatorId) {
        this.getReportService().reportFailedAd(this.getAdSlotName(), mQueuedAdResult, this.getAdSlotType(), mediatorId,
                                           System.currentTimeMillis() - mAttemptStartTime,
                                           mAttemptCount - 1, cause, errorMsg, 0);

    }

    /**
     * Each network field is read inside its own try block, so a throwing adapter yields a
     * placeholder instead of aborting the report. For a precached ad the discard duration is the
     * time between load completion and display; for example, an ad ready at 10 s and shown at 18 s
     * reports 8000 ms.
     */
    protected void reportImpression() {

        String networkRequestId = "networkRequestID_missing";
        try {
            networkRequestId = mCreativeAdapter.getNetworkRequestID();
        }
        catch (Exception e) {}
        String networkType = "networkType_missing";
        try {
            networkType = mCreativeAdapter.getNetworkType();
        }
        catch (Exception e) {}

        String adGroupId = AD_GROUP_ID_MISSING;
        try {
            adGroupId = mCreativeAdapter.getAdGroupId();
        }
        catch (Exception e) {}
        //Check precache/true engagement flag
        long discardDuration = 0;
        if(mIsPrecache) { discardDuration = System.currentTimeMillis() - mLoadCompleteTime; }
        this.getReportService().reportImpression(mAdResult.ad, networkType, discardDuration);

        long timeSinceLastImpression = 0;

        if (mLastImpressionTime != 0) {
            timeSinceLastImpression = System.currentTimeMillis() - mLastImpressionTime;
        }

        // Details go through the displayed adapter when one exists, otherwise straight to the
        // report service with empty network fields.
        if (mCreativeAdapter != null) {
            mCreativeAdapter.reportImpressionDetails(mAdResult.ad.getImpressionId(),
                timeSinceLastImpression, mLastImpressionId);
        } else {
            this.getReportService().reportImpressionDetails(mAdResult.ad.getImpressionId(),
                "", "", "", null, networkRequestId, networkType,
                timeSinceLastImpression, mLastImpressionId);

        }

        // Updated only after both reports, so the current impression carries the previous
        // impression's time and id.
        mLastImpressionTime = System.currentTimeMillis();
        mLastImpressionId = mAdResult.ad.getImpressionId();

        // Store the impression details of the last banner ad
        String vic = null;
        String creativeId = null;
        if (mCreativeAdapter.getAdContent() != null) {
            vic = mCreativeAdapter.getAdContent().getVic();
        }
        // Saves this impression's line item and network data to local storage as the last banner
        // impression.
        DefaultAdLocalStorage.setLastBannerAdImpressionDetails(this.getActivityContext(),
                new AdImpressionDetails(mAdResult.ad, networkType, adGroupId, vic,
                            creativeId, mCreativeAdapter.getNetworkLineItemName()));

    }

    /**
     * Delay is base raised to the load count, in seconds. With base 2: a count of 0 gives 1000 ms,
     * 1 gives 2000 ms and 3 gives 8000 ms. The runnable skips the load if one is already in
     * flight.
     */
    private void loadAdWithDelay() {
        mLoadAdDelayRunnable = new Runnable() {
            @Override
            public void run() {
                if(mLoadState != Banner.LoadState.LOADING_AD) {
                    loadAd();
                }
            }
        };

        long delay = (long) (Math.pow(this.getLoadRetryBackOffExponent(), mLoadCountWhileRotating) * 1000.0); //In ms
        AdLog.i(LOG_TAG, "Load Delay: " + delay);
        this.getHandler().postDelayed(mLoadAdDelayRunnable, delay);
    }

    /**
     * Order of precedence: a positive value on the displayed slot result, then a positive
     * configuration value, then the default of 2.
     */
    private float getLoadRetryBackOffExponent() {
        float exponent = mDefaultLoadRetryBackOffExponent;
        if(mAdResult != null && mAdResult.loadRetryBackoffExponent > 0) {
            exponent = mAdResult.loadRetryBackoffExponent;
        }
        else if(this.getConfiguration().getLoadRetryBackoffExponent() > 0){ //Default to client configuration
            exponent = this.getConfiguration().getLoadRetryBackoffExponent();
        }
        return exponent;
    }

    private void cancelLoadAdWithDelay() {
        if(mLoadAdDelayRunnable != null) {
            this.getHandler().removeCallbacks(mLoadAdDelayRunnable);
            mLoadAdDelayRunnable = null;
        }
    }

    //Load

    protected void loadAd() {
        // Starts a request: it sets LOADING_AD, picks the request id, stamps the start times,
        // reports the load and raises the backoff counter. It then adds targeting, including the
        // last loaded network name when known, and calls selectAds with this as the listener, so
        // the answer arrives in onSelectAdsComplete.
        AdLog.m(LOG_TAG, "loading "+this.getAdSlotName()+" ", this.getActivityContext());
        mLoadState = Banner.LoadState.LOADING_AD;
        // Adopts an id that reportAttemptAd generated first. Otherwise it makes a new id and
        // stores it as generated for the attempt report that follows.
        if (mGeneratedRequestId != null && !mGeneratedRequestId.equals(mRequestId)) {
            mRequestId = mGeneratedRequestId;
            mGeneratedRequestId = null;
        }
        else {
            mRequestId = UUID.randomUUID().toString();
            mGeneratedRequestId = mRequestId;
        }
        // Both start times share one clock reading. The precache flag on the next line is true
        // whenever no swap is pending at load time.
        mRequestStartTime = mLoadStartTime = System.currentTimeMillis();
        //Flag for precache
        mIsPrecache = mDisplayState != Banner.DisplayState.READY_TO_ROTATE;

        Long adSize = null;
        // The packed size is sent only when a mediator type is set.
        if (MeldelixAdsManager.getInstance().getMediatorType() != null) {
            adSize = BannerAdSizes.convertAdSizeToLong(mMaxAdWidth, mMaxAdHeight);
        }
        this.getReportService().reportLoadAd(this.getAdSlotName(), this.getAdSlotType(), mRequestId, mIsPrecache, adSize);
        mLoadCountWhileRotating++;

        String lastNetworkName = this.getLastLoadedNetworkName();
        if (lastNetworkName != null) {
            this.addTargetingParameter("lastLoadedNetworkName", new AdTargetingValue(lastNetworkName));
        }
        this.addDemandParametersToTargeting();
        this.getRemoteService().selectAds(Collections.singletonList(this.getAdSlotName()), mRequestId,
                this.getLocalTargetingParameters(), this.getConfiguration().getMaxBannerLineItems(), this);
    }

    /**
     * Ignored unless a load is in flight, which drops loads that finish after a hide reset the
     * state to IDLE. It records the request duration for adaptive rotation, reports, notifies the
     * delegate, and then calls presentAd, which displays only if a swap is pending.
     */
    void handleAdLoad(boolean cached, AdLifeCycleCallbackDetails details) {
        if (mLoadState != Banner.LoadState.LOADING_AD) {
            return;
        }
        mLoadState = Banner.LoadState.AD_READY;
        long now = System.currentTimeMillis();

        mRequestDuration = now - mLoadStartTime;

        // Report auction results
        if (mQueuedAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
                // A loaded third-party creative is reported as a won auction with the queued
                // adapter's publisher revenue.
                this.getReportService().reportAuctionResults(mQueuedCreativeAdapter.getPublisherRevenue(), mQueuedAdResult.ad.getLineItemId(),
                mQueuedAdResult.ad.getCreativeId(), mQueuedAdResult.ad.getBidfloorEvaluationExpressionId(),
                mQueuedAdResult.ad.getImpressionId(), this.getTargetingKeywordsForReporting(mQueuedCreativeAdapter), true,
                mQueuedCreativeAdapter.getNetworkType());
        }

        this.getReportService().reportLoadedAd(mQueuedAdResult.ad, mIsPrecache, cached,
                mRequestDuration,
                (now - mCreativeLoadStartTime), mCreativesAttempted,
                mDisplayState.getEventState(), AdEvent.RestartState.Never);

        this.getReportService().reportLoadedAdDetails(
                mQueuedAdResult.ad,
                mRequestId,
                mQueuedCreativeAdapter.getNetworkRequestID(),
                mQueuedCreativeAdapter.getNetworkType(),
                mQueuedCreativeAdapter.getAdGroupId(),
                mQueuedCreativeAdapter.getPublisherRevenue(),
                mQueuedCreativeAdapter.getBannerAdSize());

        //Callback w/ next creative details
        notifyDelegateLoadedAd(details);

        // When no swap is pending, presentAd returns at once and the ad waits in AD_READY for the
        // next rotate.
        this.presentAd();
    }

    protected abstract void notifyDelegateClickedAd();

    protected abstract void notifyDelegateExpandedAd();

    protected abstract void notifyDelegateCollapsedAd();

    protected abstract void notifyDelegateFailedAd(AdLifeCycleCallbackDetails details);

    protected abstract void notifyDelegateDisplayedAd();

    protected abstract void notifyDelegateLoadedAd(AdLifeCycleCallbackDetails details);

    protected abstract void notifyDelegateFailedMemoryThreshold(String stage);

    /**
     * The switch uses the subclass's getAdCreativeType(ad), not the line item's own type. Any
     * other type returns null, which loadNextCreative reports as ContentUnsupported.
     */
    CreativeAdapter createCreativeAdapter(LineItem ad) {
        CreativeAdapter adapter = null;

        switch (this.getAdCreativeType(ad)) {
            case Image:
                adapter = new ImageCreativeAdapter(ad, this.getPlacementType(), this, this.getReportService());
                break;

            case Rich:
                // Rich ads with internal feature access get the internal adapter, which also
                // receives the delegate and configuration.
                if(ad.hasInternalFeaturesAccess()) {

                    adapter = new MRAIDInternalCreativeAdapter(ad,
                            MRAIDWebView.PlacementType.Inline, this, mFBDelegate,
                            this.getReportService(), this.getConfiguration(), this.getOpacityForAd(ad));

                }
                else {
                    adapter = new MRAIDCreativeAdapter(ad,
                            MRAIDWebView.PlacementType.Inline, this, this.getReportService(), null, null, this.getOpacityForAd(ad));
                }
                break;

            case ThirdParty:
                adapter = thirdPartyCreativeHandler(ad, CreativeAdapterType.CreativeBannerAdapter);
                break;

            default:
                AdLog.e(LOG_TAG, "CreativeAdapter not implemented for ["+ad.getAdCreativeType() +", "+ ad.getProviderId() +"]");
                break;
        }

        return adapter;
    }

    /**
     * Adds the current size limits to the base map so adapter factories can size the creative.
     */
    @Override
    protected Map<String, Object> createUserInfoMap(LineItem lineItem) {

        Map<String, Object> map = super.createUserInfoMap(lineItem);
        map.put("CreativeAdapterFactoryMaxAdWidth", mMaxAdWidth);
        map.put("CreativeAdapterFactoryMaxAdHeight", mMaxAdHeight);
        return map;
    }

    /**
     * Works like a waterfall over the queued line items in list order. Each item is marked as
     * attempted, so a call after a timeout or failure resumes with the next item. The first item
     * that passes model validation, adapter creation and adapter validation is queued and loaded.
     * For example, with items A, B and C, where A fails validation, B yields no adapter and C is
     * valid, three are counted as attempted and C loads. If C then fails, the next call finds no
     * untried item and the load fails.
     */
    private void loadNextCreative(AdLifeCycleCallbackDetails details) {

        int loadedCreatives = 0;
        // A null result produces NoSelectAdsResult, and an empty list produces
        // InvalidSelectAdsResult with the server's message.
        if (mQueuedAdResult == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult,
                    "mQueuedAdResult was null", details);
        }
        else if (mQueuedAdResult.ads == null || mQueuedAdResult.ads.size() == 0) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult,
                    mQueuedAdResult.errorMessage, details);
        }
        else {
            for (LineItem ad : mQueuedAdResult.ads) {
                if (ad.hasAttemptedLoad()) {
                    continue;
                }
                ad.onAttemptedLoad();
                this.getReportService().reportLoadLineItem(ad, (System.currentTimeMillis() - mLoadStartTime), ad.getBidFloor());
                mCreativesAttempted++;
                AdValidation validation = this.validateAdModel(ad);

                if (!validation.isValid()) {
                    mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                    this.getReportService().reportFailedLoadLineItem(ad, (System.currentTimeMillis() - mLoadStartTime),
                        AdEvent.FailedLoadLineItemCause.InvalidLineItem, validation.errorMessage);

                    continue;
                }

                CreativeAdapter adapter = createCreativeAdapter(ad);

                if (adapter == null) {
                    mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                    this.getReportService().reportFailedLoadLineItem(ad, (System.currentTimeMillis() - mLoadStartTime),
                        AdEvent.FailedLoadLineItemCause.ContentUnsupported, "could not create adapter");
                    continue;
                }

                validation = adapter.validateAd();

                // An adapter that was created but rejects its content is destroyed before moving
                // on, so it does not linger.
                if (!validation.isValid()) {
                    if (adapter != null) {
                        adapter.destroyAd();
                    }
                    mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                    this.getReportService().reportFailedLoadLineItem(ad, (System.currentTimeMillis() - mLoadStartTime),
                        AdEvent.FailedLoadLineItemCause.InvalidContent, validation.errorMessage);
                    continue;
                }

                // The earlier queued adapter, such as one that timed out, is destroyed only when a
                // new valid item replaces it.
                if (mQueuedCreativeAdapter != null) {
                    this.onBeforeDestroy(mQueuedCreativeAdapter);
                    mQueuedCreativeAdapter.destroyAd();
                    mQueuedCreativeAdapter = null;
                }
                mQueuedCreativeAdapter = adapter;
                // Attach VIC to prebidContext
                AdContent adContent = mQueuedCreativeAdapter.getAdContent();
                // Wraps the previous PrebidContext with the new content's VIC and attaches it to
                // the adapter.
                mPrebidContext = new PrebidContext(mPrebidContext, adContent != null ? adContent.getVic() : null);
                mQueuedCreativeAdapter.setPrebidContext(mPrebidContext);
                // From here on, the chosen line item is what startCreativeLoadTimeout,
                // handleAdLoad and the failure reports read.
                mQueuedAdResult.ad = ad;
                onCreatedCreativeAdapter(mQueuedCreativeAdapter);

                loadedCreatives++;
                break;
            }

            MeldelixAdsManager.makeTrackCall("ZADE_tracing", "banner_loadNextCreative",
                    this.getAdSlotName(), ((loadedCreatives > 0) ? "foundAd" : "failed"),
                    null, null, null, Integer.toString(mCreativesAttempted));

            //We found an ad, so load its creative
            if (loadedCreatives > 0) {
                // The last recorded cause stays Unfulfilled from onSelectAdsComplete unless an
                // item failed along the way.
                loadAdCreative();
            }
            else {
                handleAdLoadFailure(mFailedLoadAdCause, "No more creatives to fallback to", details);
            }
        }
    }

    private void loadNextCreative() {
        loadNextCreative(null);
    }

    /**
     * The timeout starts before loadAd, so even a load that completes synchronously finds a
     * timeout to cancel.
     */
    private void loadAdCreative() {
        this.startCreativeLoadTimeout();
        mCreativeNewAndReusableLoadStartTime = mCreativeLoadStartTime = System.currentTimeMillis();
        mQueuedCreativeAdapter.loadAd(this.getActivityContext());
    }

    /**
     * Handles only the reply to the current request id, and drops stale replies such as those
     * arriving after a hide cleared the id. It resets the per-request fallback state and uses only
     * the first slot. A non-empty unfulfilled bitmask fails the load at once; otherwise the line
     * item waterfall begins.
     */
    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlots) {

        long duration = System.currentTimeMillis() - mRequestStartTime;

        MeldelixAdsManager.makeTrackCall("ZADE_tracing", "banner_selectAdsDidComplete",
                this.getAdSlotName(), null, null, null,
                Integer.toString(adSlots.size()), Long.toString(duration));

        if (mRequestId != null && mRequestId.equals(requestId)) {
            // The previous request's context is shut down before a new chain starts in
            // loadNextCreative.
            if (mPrebidContext != null) {
                mPrebidContext.shutdown();
            }
            mPrebidContext = null;
            mQueuedAdResult = null;
            mCreativesAttempted = 0;
            mProviderFailed = false;
            mLastProviderError = null;
            mClientTargetingFailed = false;
            if (adSlots.size() > 0) {
                mQueuedAdResult = adSlots.get(0);
            }

            if (mQueuedAdResult == null) {
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult,
                        "No select ads result.", null);
            }
            else if (!TextUtils.isEmpty(mQueuedAdResult.serverUnfulfilledBitmask)) {
                handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled,
                        mQueuedAdResult.errorMessage, null);
            }
            else {
                // Default cause if the waterfall finds nothing. Line item failures overwrite it
                // with LoadLineItemFailed.
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;
                loadNextCreative();
            }
        }
    }

    @Override
    public void onViewShown() {

    }

    @Override
    public void onViewHidden() {

    }

    /**
     * Restarts rotation after a collapse. onAdResized stops it while the ad is resized.
     */
    @Override
    public void onAdCollapsed() {
        startRotation();
    }

    /**
     * Lets subclasses act through onBeforeDestroy before the displayed adapter is released.
     */
    protected void destroyCreativeAdapter() {
        if (mCreativeAdapter != null) {
            this.onBeforeDestroy(mCreativeAdapter);
            mCreativeAdapter.destroyAd();
            mCreativeAdapter = null;
        }
    }

    /**
     * A ready but never-shown ad is reported as discarded. mDestroyed is set early so callbacks
     * arriving during and after teardown return early. Timers, the queued and displayed adapters
     * and the context are then released, and the result and request fields are cleared.
     */
    @Override
    public void destroy() {
        BaseInterstitialController.unregisterGlobalFullScreenAdObserver(this);

        if (mLoadState == Banner.LoadState.AD_READY && mQueuedAdResult != null) {
            this.getReportService().reportDiscardedAd(mQueuedAdResult.ad,
                                                  System.currentTimeMillis() - mLoadCompleteTime,
                                                  AdEvent.DiscardCause.Destroyed);
        }
        mDestroyed = true;
        mLoadState = Banner.LoadState.IDLE;
        mDisplayState = Banner.DisplayState.HIDDEN;
        this.cancelCreativeLoadTimeout();
        stopRotation();
        if (isBannerSideLoadEnabled()) {
            mLoadCountWhileRotating = 0;
            cancelLoadAdWithDelay();
        }

        if (mQueuedCreativeAdapter != null) {
            this.onBeforeDestroy(mQueuedCreativeAdapter);
            mQueuedCreativeAdapter.destroyAd();
            mQueuedCreativeAdapter = null;
        }

        //Clear last loaded network mediation layer
        this.clearLastLoadedNetworkName();
        this.destroyCreativeAdapter();
        if (mPrebidContext != null) {
            mPrebidContext.shutdown();
        }

        mAdResult = null;
        mFBDelegate = null;
        mQueuedAdResult = null;
        mRequestId = null;
        mLoadCompleteTime = 0;
    }

    /**
     * These full-screen callbacks from the adapter delegate interface do nothing for a banner.
     * isCloseAllowed always returns true.
     */
    @Override
    public void pauseCloseDelayTimer() {

    }

    @Override
    public void resumeCloseDelayTimer() {

    }

    @Override
    public void setCloseAllowed(
            DismissalOptions.CloseButtonPosition closeButtonPosition) {

    }

    @Override
    public boolean isCloseAllowed() {
        return true;
    }

    @Override
    public void restartCloseDelay() {

    }

    @Override
    public void disableWebViewInteraction() {

    }

    @Override
    public void handleSerialW2EProceed() {

    }

    /**
     * When forced pause is enabled, a full-screen ad appearing is handled exactly like the
     * banner's container being hidden.
     */
    @Override
    public void onFullScreenAdAppeared() {
        if (MeldelixAdsManager.isBannerForcePauseFullscreenEnabled()) {
            if (mDisplayState != Banner.DisplayState.HIDDEN) {
                onAdContainerHidden(mAdContainer);
            }
        }
    }

    @Override
    public void onFullScreenAdDismissed() {
        // Resumes through onAdContainerVisible, but only while the slot is still hidden.
        if (MeldelixAdsManager.isBannerForcePauseFullscreenEnabled()) {
            if (mDisplayState == Banner.DisplayState.HIDDEN) {
                onAdContainerVisible(mAdContainer);
            }
        }
    }

    @Override
    public void destroyFullScreenAd() {
    }

    /**
     * Acts only on the first hide. A pending swap is abandoned with true, so handleAdFailure does
     * not schedule rotation again. The pending rotation is cancelled and reported, and
     * mNextScheduledRotationTimeInMs is kept so showing the slot can resume the remaining delay.
     */
    @Override
    public void onAdContainerHidden(AdContainer container) {
        if (mDisplayState != Banner.DisplayState.HIDDEN) {
            if (mCreativeAdapter != null) {
                mCreativeAdapter.onAdHidden();
            }

            mLastHiddenTime = System.currentTimeMillis();

            //reset load state incase an ad was downloading
            if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
                handleAdFailure(AdEvent.FailedAdCause.AdAbandoned, "adContainer hidden while loading the next ad", true);
            }
            boolean stoppedRotation = stopRotation();
            long timeSinceVisible = 0;
            if (mLastVisibleTime != 0) {
                timeSinceVisible = mLastHiddenTime - mLastVisibleTime;
            }
            if (stoppedRotation) {
                this.getReportService().reportStoppedRotation(this.getAdSlotName(), mRequestId,
                        mAdResult, RotationStoppedCause.Disabled.getJsonValue(),
                        mRenderCountSinceRotationEnabled, timeSinceVisible);
            }

            // The disable report always follows a hide, whether or not a rotation was pending.
            if (mDisplayState != Banner.DisplayState.HIDDEN) {
                this.getReportService().reportDisableRotation(this.getAdSlotName(), mRequestId, mAdResult,
                    mRenderCountSinceRotationEnabled, timeSinceVisible);
            }

            mRenderCountSinceRotationEnabled = 0;

            this.endAdVisibleTime();
            mDisplayState = Banner.DisplayState.HIDDEN;
            // Without hidden-load, the queued ad is dropped, the load state returns to IDLE and
            // the request id is cleared. That makes onSelectAdsComplete and handleAdLoad ignore
            // whatever the dropped request returns later.
            if (!isBannerHiddenLoadEnabled()) {

                if (mQueuedCreativeAdapter != null) {
                    this.onBeforeDestroy(mQueuedCreativeAdapter);
                    mQueuedCreativeAdapter.destroyAd();
                    mQueuedCreativeAdapter = null;
                }
                mQueuedAdResult = null;
                mLoadState = Banner.LoadState.IDLE;
                mRequestId = null;
            }
            // A hidden slot stops side-load reloads and restarts the backoff from 1 s.
            if (isBannerSideLoadEnabled()) {
                mLoadCountWhileRotating = 0;
                cancelLoadAdWithDelay();
            }
        }
    }

    /**
     * Marks a swap pending and reschedules rotate for the time left on the earlier schedule. For
     * example, if a rotation was due at 30 s and the slot becomes visible again at 20 s, the delay
     * is 10000 ms. A due time already passed, or never set (0), gives a negative delay, and
     * Android's Handler runs that post without waiting.
     */
    @Override
    public void onAdContainerVisible(AdContainer container) {
        if (mDestroyed) {
            return;
        }

        mLastVisibleTime = System.currentTimeMillis();
        stopRotation();

        if (mCreativeAdapter != null) {
            mCreativeAdapter.onAdVisible();
        }

        mDisplayState = Banner.DisplayState.READY_TO_ROTATE;
        mRotationDelayRunnable = new Runnable() {
            @Override
            public void run() {
                rotate();
            }
        };
        long delayMs = mNextScheduledRotationTimeInMs - System.currentTimeMillis();
        scheduleRotation(delayMs);

        long timeSinceHidden = 0;
        if (mLastHiddenTime != 0) {
            timeSinceHidden = mLastVisibleTime - mLastHiddenTime;
        }

        // Pre-increment so the first report carries a count of 1. Time since hidden is 0 if the
        // slot was never hidden.
        this.getReportService().reportEnableRotation(this.getAdSlotName(), ++mVisibleCount, timeSinceHidden);
    }

    /**
     * Pauses rotation during a resize; onAdCollapsed restarts it.
     */
    @Override
    public void onAdResized() {

        stopRotation();

    }

    /**
     * Clicks, expansion and collapse from any adapter are forwarded to the subclass delegate
     * without checking which adapter sent them.
     */
    @Override
    public void onClickedAd(CreativeAdapter _adapter) {

        notifyDelegateClickedAd();

    }

    @Override
    public void onExpandedAd(CreativeAdapter _creativeAdapter) {

        notifyDelegateExpandedAd();

    }

    @Override
    public void onCollapsedAd(CreativeAdapter _creativeAdapter) {

        notifyDelegateCollapsedAd();

    }

    /**
     * Empty delegate callback; this controller handles load completion in onLoadedAd instead.
     */
    @Override
    public void onLoadedAdInternal(CreativeAdapter _creativeAdapter) {

    }

    /**
     * Ignored if the adapter is no longer queued, for example after it loaded or was replaced.
     * Otherwise the timeout is reported and the waterfall moves on. The slow adapter stays queued
     * until a later valid item replaces it.
     */
    private void onCreativeLoadTimeout(CreativeAdapter adapter) {
        if (adapter != mQueuedCreativeAdapter) {
            return;
        }

        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Creative load timed out.");
        }

        this.getReportService().reportFailedLoadLineItem(mQueuedAdResult.ad,
                (System.currentTimeMillis() - mLoadStartTime),
                AdEvent.FailedLoadLineItemCause.LoadContentTimeout, "onCreativeLoadTimeout");

        this.loadNextCreative();
    }

    /**
     * Serves three cases. A reused third-party adapter finishing its reload while visible gets its
     * delayed impression. The same reload while hidden is reported as a hidden impression. A
     * queued adapter finishing completes the pending load.
     */
    @Override
    public void onLoadedAd(final CreativeAdapter adapter, AdLifeCycleCallbackDetails details) {
        //ignore if hidden adcontainer was destroyed
        if (mDestroyed) {
            return;
        }

        // Keep track of last loaded network name
        if (adapter != null) {
            // The name becomes the lastLoadedNetworkName targeting value on the next loadAd.
            setLastLoadedNetworkName(adapter.getEosNetworkName());
        }

        //Check that adapter is queued
        boolean didLoadQueued = mQueuedCreativeAdapter == adapter;
        // Sends diagnostic tracking only, with no effect on control flow.
        if(mQueuedAdResult == null && adapter != null) {
             MeldelixAdsManager.makeTrackCall("ZADE_tracing", "bannerControllerFailure",
                     "mQueuedAdResult=null", adapter.getNetworkType(), null,
                     mDisplayState.getEventState().toString(), Boolean.toString(didLoadQueued),
                     this.getAdSlotName());
        }

       //Report the impression if adContainer is visible and we have the current adapter
        if (mCreativeAdapter == adapter &&
                mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty &&
                mDisplayState != Banner.DisplayState.HIDDEN) {

            // Same placeholder fallback as in reportImpression.
            String networkType = "networkType_missing";
            try {
                networkType = mCreativeAdapter.getNetworkType();
            }
            catch (Exception e) {}

            //Report precache/discard telemetry
            long discardDuration = 0;
            if(mIsPrecache) { discardDuration = System.currentTimeMillis() - mLoadCompleteTime; }
            this.getReportService().reportImpression(mAdResult.ad, networkType, discardDuration);

            notifyDelegateDisplayedAd();


            // The displayed line item can report a different interval after its reload. For
            // example, if the interval changes from 30 s to 60 s after 20 s, the rotation is
            // rescheduled in 40000 ms; after 70 s it is posted immediately.
            int newRotationInterval = getRotationInterval();
            if (mIsRotating && newRotationInterval != mRotationInterval) {
                mRotationInterval = newRotationInterval;

                long curRotationTime = System.currentTimeMillis() - mRotationStartTime;

                this.getHandler().removeCallbacks(mRotationDelayRunnable);
                if (curRotationTime >= mRotationInterval * 1000L) {
                    this.getHandler().post(mRotationDelayRunnable);
                } else {
                    scheduleRotation(mRotationInterval * 1000L - curRotationTime);
                }
            }

            // Returns so the displayed adapter's reload is not treated as the queued load.
            return;

        } else if (mCreativeAdapter == adapter &&
                   mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty &&
                    mDisplayState == Banner.DisplayState.HIDDEN) {
            //Log hidden load only if previous ad was third party
            this.getReportService().reportHiddenImpression(mAdResult.ad,
                        System.currentTimeMillis() - mCreativeNewAndReusableLoadStartTime,
                        mLoadState.getJsonValue());
        }

        // Only the queued adapter completes a load. It stamps the completion time used in display
        // and discard durations and reports a non-cached load.
        if (mQueuedCreativeAdapter == adapter) {
            this.cancelCreativeLoadTimeout();
            mLoadCompleteTime = System.currentTimeMillis();
            handleAdLoad(false, details);
        }
    }

    /**
     * The reserve-bid callbacks in this block do nothing in this controller.
     */
    @Override
    public void onLoadedAd(final ReservebidCreativeAdapter adapter, AdLifeCycleCallbackDetails details){

    }

    @Override
    public void onReservebidAdLoaded(ReservebidCreativeAdapter adapter, double reservebid) {

    }

    @Override
    public void onReservebidAdLoadFailed(ReservebidCreativeAdapter adapter, boolean noFill) {

    }

    /**
     * A reused third-party adapter failing its reload while visible is reported as unfulfilled and
     * passed to the delegate, with no fallback. Otherwise only the queued adapter's failure
     * matters: it is recorded and the waterfall moves on, carrying the callback details through to
     * any final failure.
     */
    @Override
    public void onFailedToLoadAd(CreativeAdapter adapter, String providerSdkError, AdLifeCycleCallbackDetails details) {

        if (mCreativeAdapter == adapter &&
                mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty &&
                mDisplayState != Banner.DisplayState.HIDDEN) {
            // The displayed third party ad failed to load, report it as unfulfilled
            AdEvent.UnfulfilledBitmask bitmask = new AdEvent.UnfulfilledBitmask();
            bitmask.addCauseCode(29);
            this.getReportService().reportUnfulfilled(this.getAdSlotName(), getImpressionId(mAdResult, mRequestId), bitmask.getBitmask(), providerSdkError);
            notifyDelegateFailedAd(details != null ? details :
                    new AdLifeCycleCallbackDetails(AdEvent.FailedAdCause.Unfulfilled.toString(), providerSdkError, 0));
            return;
        }

        if (mQueuedCreativeAdapter != adapter) {
            return;
        }

        this.cancelCreativeLoadTimeout();

        // A third-party failure is logged as a provider failure and a lost auction. Its error is
        // kept for a later unfulfilled report.
        if (mQueuedAdResult != null && mQueuedAdResult.ad != null
                && mQueuedAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
                mProviderFailed = true; //Failed due to provider sdk
                this.getReportService().reportFailedLoadLineItem(mQueuedAdResult.ad,
                    (System.currentTimeMillis() - mLoadStartTime),
                    AdEvent.FailedLoadLineItemCause.ProviderFailed, providerSdkError);
                this.getReportService().reportAuctionResults(adapter.getPublisherRevenue(), mQueuedAdResult.ad.getLineItemId(),
                    mQueuedAdResult.ad.getCreativeId(), mQueuedAdResult.ad.getBidfloorEvaluationExpressionId(),
                    mQueuedAdResult.ad.getImpressionId(),
                    this.getTargetingKeywordsForReporting(adapter), false, providerSdkError);
                //Log error for unfulfilled
                mLastProviderError = providerSdkError;
        }
        else {
            // A non-third-party failure sets the cause used if no later line item loads.
            mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
            this.getReportService().reportFailedLoadLineItem(this.getAdSlotName(), mRequestId, null,
                (System.currentTimeMillis() - mLoadStartTime),
                AdEvent.FailedLoadLineItemCause.LoadContentFailed, providerSdkError);
        }

        this.loadNextCreative(details);
    }

    /**
     * These direct-ad, incentive and close callbacks do nothing for a banner.
     */
    @Override
    public void onDisplayedDirectAd(CreativeAdapter adapter) {

    }

    @Override
    public void onFailedToDisplayDirectAd(CreativeAdapter adapter, AdLifeCycleCallbackDetails details) {

    }

    @Override
    public void onIncentivizedAdCredit() {

    }

    @Override
    public void onDirectAdClosed(CreativeAdapter adapter) {

    }

    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter adapter) {
    }

    /**
     * After a report the adapter's revenue data is cleared, so a second call for the same
     * impression has nothing to resend.
     */
    private void reportImpressionIlrd(AdSlotResult adSlotResult, CreativeAdapter creativeAdapter) {
        if (adSlotResult != null && adSlotResult.ad != null && creativeAdapter != null) {
            this.getReportService().reportImpressionIlrd(adSlotResult.ad.getImpressionId(), creativeAdapter, false);
            // We only need fire ilrd once
            creativeAdapter.clearRevenueData();
        } else {
            AdLog.w(LOG_TAG, "Failed to call reportImpressionIlrd due to line item or creativeAdapter is not available");
        }
    }

    /**
     * Sends the adapter's revenue, precision and country with the impression details to the
     * impression tracker, along with the line item's dynamic bid floor exclusion flag, shared
     * storage and the last loaded bid floor.
     */
    private void sendIlrdToClient(AdSlotResult adSlotResult, CreativeAdapter creativeAdapter) {
        if (adSlotResult != null && creativeAdapter != null) {
            String vic = null;
            if (creativeAdapter.getAdContent() != null) {
                vic = creativeAdapter.getAdContent().getVic();
            }
            LineItem lineItem = adSlotResult.ad;
            MeldelixAdsImpressionTracker.getInstance().send(
                    creativeAdapter.getRevenue(),
                    creativeAdapter.getPrecision(),
                    creativeAdapter.getCountry(),
                    new AdImpressionDetails(
                            lineItem,
                            creativeAdapter.getNetworkName(),
                            creativeAdapter.getAdGroupId(),
                            vic,
                            null,
                            creativeAdapter.getNetworkLineItemName()),
                    lineItem != null && lineItem.excludeFromDynamicBidfloorComputations(),
                    AdEngineClientStorage.getSharedStorage(this.getActivityContext()),
                    creativeAdapter.getLastLoadedBidfloor()
            );
        }
    }

    /**
     * Uses the displayed pair by default and switches to the queued pair when the impression id
     * matches the queued line item. The revenue goes to the client tracker and is then reported.
     */
    @Override
    public void onReceivedIlrd(String impressionId) {
        AdSlotResult adSlotResult = mAdResult;
        CreativeAdapter creativeAdapter = mCreativeAdapter;

        // This could be for mAdResult or mQueuedAdResult.
        if (mQueuedAdResult != null
                && mQueuedAdResult.ad != null
                && TextUtils.equals(mQueuedAdResult.ad.getImpressionId(), impressionId)) {
            adSlotResult = mQueuedAdResult;
            creativeAdapter = mQueuedCreativeAdapter;
        }

        sendIlrdToClient(adSlotResult, creativeAdapter);
        reportImpressionIlrd(adSlotResult, creativeAdapter);
    }

    /**
     * A memory cause gets an extra report and an immediate display failure. Only a load in flight
     * moves to FAILED_TO_LOAD_AD, and clearing the generated id starts a fresh request pairing. A
     * pending swap turns into a display failure, where Unfulfilled and AdAbandoned keep their
     * names and every other cause becomes LoadFailed. Side-load then retries with backoff.
     */
    void handleAdLoadFailure(AdEvent.FailedLoadAdCause cause, String errorMsg, AdLifeCycleCallbackDetails details) {
        if (cause == AdEvent.FailedLoadAdCause.MemoryThreshold) { //Callback if load failed due to memory
            this.getReportService().reportFailedLoadAd(this.getAdSlotName(), mQueuedAdResult, this.getAdSlotType(), mIsPrecache,
                                               (System.currentTimeMillis() - mLoadStartTime), cause, errorMsg,
                                               mCreativesAttempted, mDisplayState.getEventState(), AdEvent.RestartState.Never, mLastProviderError);
            handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold, errorMsg, false);
        }

        if (mLoadState == Banner.LoadState.LOADING_AD) {
            mLoadState = Banner.LoadState.FAILED_TO_LOAD_AD;
            mGeneratedRequestId = null;
            this.getReportService().reportFailedLoadAd(this.getAdSlotName(), mQueuedAdResult, this.getAdSlotType(), mIsPrecache,
                    (System.currentTimeMillis() - mLoadStartTime),
                                                   cause, errorMsg, mCreativesAttempted, mDisplayState.getEventState(), AdEvent.RestartState.Never, mLastProviderError);
        }
        if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            AdEvent.FailedAdCause adCause = AdEvent.FailedAdCause.LoadFailed;
            if (cause == AdEvent.FailedLoadAdCause.Unfulfilled) {
                adCause = AdEvent.FailedAdCause.Unfulfilled;
            } else if (cause == AdEvent.FailedLoadAdCause.AdAbandoned) {
                adCause = AdEvent.FailedAdCause.AdAbandoned;
            }
            handleAdFailure(adCause, errorMsg, false, details);
        }
        if (isBannerSideLoadEnabled() && mLoadState == Banner.LoadState.FAILED_TO_LOAD_AD) {
            loadAdWithDelay();
        }
    }

    /**
     * Same as the four-argument form, with no callback details.
     */
    void handleAdFailure(AdEvent.FailedAdCause cause, String errorMsg, boolean startRotation) {
        handleAdFailure(cause, errorMsg, startRotation, null);
    }

    /**
     * Memory failures always reach the delegate. Everything else acts only while a swap is
     * pending, and the state then moves to ROTATION_FAILED, so the failure is reported once per
     * rotation. Network fields come from the displayed adapter, or stay empty without one. A false
     * startRotation argument makes this method schedule the next rotation itself. Only Unfulfilled
     * also sends the unfulfilled mask and notifies the delegate.
     */
    void handleAdFailure(AdEvent.FailedAdCause cause, String errorMsg, boolean startRotation,
                         AdLifeCycleCallbackDetails details) {
        if (cause == AdEvent.FailedAdCause.MemoryThreshold) { //Callback if ad failed due to memory
            notifyDelegateFailedAd(new AdLifeCycleCallbackDetails(cause.toString(), errorMsg, 0));
        }

        if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            mDisplayState = Banner.DisplayState.ROTATION_FAILED;
            String networkRequestID = EMPTY_STRING;
            String networkType = EMPTY_STRING;
            String networkLineItemId = EMPTY_STRING;
            String networkLineItemName = EMPTY_STRING;
            String creativeId = EMPTY_STRING;
            Double pubRevenue = null;
            if (mCreativeAdapter != null) {
                networkRequestID = mCreativeAdapter.getNetworkRequestID();
                networkType = mCreativeAdapter.getNetworkType();
                pubRevenue = mCreativeAdapter.getPublisherRevenue();
                networkLineItemId = mCreativeAdapter.getNetworkLineItemId();
                networkLineItemName = mCreativeAdapter.getNetworkLineItemName();
                creativeId = mCreativeAdapter.getCreativeId();
            }
            String impressionId = EMPTY_STRING;
            if (mAdResult != null && mAdResult.ad != null) {
                impressionId = mAdResult.ad.getImpressionId();
            }
            this.reportFailedAd(cause, errorMsg);
            this.getReportService().reportFailedAdDetails(impressionId, networkLineItemId,
                    networkLineItemName, creativeId, pubRevenue,
                    networkRequestID, networkType, 0);
            if (!startRotation) {
                this.startRotation();
            }

            String eventImpressionId = getImpressionId(mQueuedAdResult, mRequestId);

            if (cause == AdEvent.FailedAdCause.Unfulfilled) {
                this.getReportService().reportUnfulfilled(this.getAdSlotName(), eventImpressionId, getUnfulfilledMask(mQueuedAdResult), mLastProviderError);
                notifyDelegateFailedAd(details != null?  details:
                        new AdLifeCycleCallbackDetails(cause.toString(), errorMsg, 0));
            }
        }
    }

}
