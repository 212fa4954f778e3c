/*
 * Drives one full-screen ad slot through two state machines: a load state (IDLE, LOADING_AD,
 * AD_READY, FAILED) and a display state (IDLE, WAITING_FOR_AD, OPENING_CONTAINER, DISPLAYED_AD).
 * show() marks the slot as waiting and calls loadAd and startDisplayTimeout. Depending on the load
 * state it then opens a container or a loading dialog, and onLoadedAd opens the container later if
 * a show is still waiting. The container activity, translucent dialog or direct adapter calls back
 * into this controller, which calls adDidAppear on display and adCompleted when the ad is closed
 * or fails. reset() then restores volume, destroys the creative adapter and clears the per-attempt
 * fields. Each step reports events through the report service and notifies delegates through
 * abstract hooks that subclasses implement, along with the timeouts and shared-ad resets.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.BaseInterstitialController.Interstitial.DisplayState;
import com.meldelix.sdk.mobileads.BaseInterstitialController.Interstitial.LoadState;
import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.AdVolumeSettings;
import com.meldelix.sdk.mobileads.util.MemoryUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Acts as both the container delegate and the creative adapter delegate, so callbacks from the
 * container activity, the translucent dialog and the adapter all land here. Most adapter callbacks
 * first check that they come from the current adapter.
 */
abstract class BaseInterstitialController extends BaseAdSlotController implements InterstitialAdContainerDelegate, CreativeAdapterDelegate {
    private static final String LOG_TAG = "BaseInterstitialController";
    /**
     * Shared by every controller instance. Copy-on-write iteration in adDidAppear and reset works
     * on a snapshot, so observers may register or unregister during a notification. A duplicate
     * registration is ignored by the set.
     */
    private static final Set<FullScreenAdObserver> mGlobalFullScreenAdObservers = new CopyOnWriteArraySet<>();
    /**
     * Set by adCompleted so the onAdCompleted hook runs once per attempt. onAdContainerCreated
     * also checks it to close a container that arrives after the ad has already ended.
     */
    protected boolean mAdCompleted;
    private AdContainer mAdContainer;
    protected AdSlotResult mAdResult;
    long mAttemptStartTime;
    protected AdLifeCycleCallbackDetails mCachedAdLifeCycleCallbackDetails;
    protected CreativeAdapter mCreativeAdapter;
    /**
     * Set when destroy() is called while a display is in progress. reset() later sees it and runs
     * destroy once the display state is back to IDLE.
     */
    protected boolean mDestroyDeferred;
    /**
     * Ensures that each attempt reports either a displayed impression or a failed-ad event, not
     * both. handleAdFailure sets it too, so a failure after display does not produce a second
     * report.
     */
    boolean mDidReportImpression;
    long mDisplayStartTime;
    /**
     * Obtained from the delegate provider at construction. It is passed as the "DELEGATE_ID"
     * intent extra or dialog argument, so the container can find this controller again.
     */
    private final InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId mInterstitialContainerDelegateId;
    protected IncentivizedCreditQueue mIncentivizedCreditQueue;
    /**
     * This field and the next hold container hide and show times. Zero means the event has not
     * happened in this attempt, and the container callbacks check for that.
     */
    long mLastContainerHiddenTime;
    long mLastContainerVisibleTime;
    long mLoadCreativeStartTime;
    protected DisplayState mDisplayState = DisplayState.IDLE;
    protected LoadState mLoadState = LoadState.IDLE;
    protected String mRequestId = null;
    protected AdEvent.FailedLoadAdCause mFailedLoadAdCause = null;
    private ProgressDialog mProgressDialog = null;
    private AlertDialog mConfirmDismissDialog = null;
    private final String PRECACHE = "PRECACHE";
    private final String SHOW = "SHOW";
    /**
     * True when the load started while no show was waiting. Only then does reportImpression send a
     * time since load completion instead of 0.
     */
    private boolean mIsPrecache = false;
    protected boolean mRewardCreditGranted = false;
    /**
     * Holds the delayed backgrounded-ad report, kept so that a later hide or
     * stopAllPendingDialogAndEvents can cancel it.
     */
    private Runnable mReportBackgroundedAdRunnable = null;
    /**
     * presentContainer sets the desired ad volume here, and every reset restores the previous
     * volume.
     */
    private final AdVolumeSettings mVolumeSettings;
    /**
     * Zero until presentContainer runs. handleAdFailure reports a container-open duration only
     * when this is non-zero.
     */
    long mOpenContainerTime = 0;
    protected String mSurfaceName;
    /**
     * Passed into load and failure reports. setInternalStatesToInitial sets it back to Never.
     */
    protected AdEvent.RestartState mRestartState = AdEvent.RestartState.Never;

    interface Interstitial {

        /**
         * Moves from IDLE to WAITING_FOR_AD in show, to OPENING_CONTAINER in presentContainer and
         * to DISPLAYED_AD in adDidAppear, then back to IDLE through reset or the continue-loading
         * path in adCompleted.
         */
        public enum DisplayState {
            IDLE,
            WAITING_FOR_AD,
            OPENING_CONTAINER,
            DISPLAYED_AD;

            /**
             * Maps to the reporting enum. Anything not matched earlier, which here is only
             * DISPLAYED_AD, becomes Displayed.
             */
            public AdEvent.DisplayState getEventState() {
                if (this == IDLE) {
                    return AdEvent.DisplayState.Idle;
                }
                if (this == WAITING_FOR_AD) {
                    return AdEvent.DisplayState.Waiting;
                }
                if (this == OPENING_CONTAINER) {
                    return AdEvent.DisplayState.Opening;
                }
                return AdEvent.DisplayState.Displayed;
            }
        }

        /**
         * Each constant carries the string that reportAttemptAd sends as the load state at the
         * time of a show.
         */
        public enum LoadState {
            IDLE("idle"),
            LOADING_AD("loading"),
            AD_READY("ready"),
            FAILED("failed");
            
            private final String mJsonValue;

            LoadState(String jsonValue) {
                this.mJsonValue = jsonValue;
            }

            public String getJsonValue() {
                return this.mJsonValue;
            }

            /**
             * True only for the two terminal load outcomes. LOADING_AD and IDLE both count as not
             * finished.
             */
            public boolean hasCompletedLoading() {
                return this == AD_READY || this == FAILED;
            }
        }
    }

    /**
     * The super constructor runs first. The states and per-attempt fields are then cleared before
     * this instance is registered with the delegate provider, so a container lookup never finds a
     * half-initialised controller.
     */
    public BaseInterstitialController(Context context, BaseInterstitialControllerParameters baseInterstitialControllerParameters) {
        super(context, baseInterstitialControllerParameters);
        setInternalStatesToInitial();
        setInternalAdParametersToInitial();
        this.mInterstitialContainerDelegateId = InterstitialAdContainerDelegateProvider.onDelegateCreated(this);
        this.mIncentivizedCreditQueue = baseInterstitialControllerParameters.mIncentivizedCreditQueue;
        this.mVolumeSettings = new AdVolumeSettings(context);
        AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
    }

    /**
     * Opens the ad. A second call while already opening returns early, so there are no duplicate
     * activities or dialogs. It requires mAdResult to be set, because it reads the line item
     * unconditionally.
     */
    private void presentContainer(Activity activity) {
        if (this.mDisplayState == DisplayState.OPENING_CONTAINER) {
            return;
        }
        this.mDisplayState = DisplayState.OPENING_CONTAINER;
        this.mOpenContainerTime = System.currentTimeMillis();
        this.mVolumeSettings.setDesiredVolume(getVolumeForAd());
        if (this.mAdResult.ad.isIncentivized()) {
            getReportService().reportActivityStarted(this.mAdResult.ad);
        }
        long currentTimeMillis = System.currentTimeMillis();
        long attemptStartTime = this.mAttemptStartTime;
        // Reports the time from the show attempt to opening; for example, an attempt at 1000 ms
        // opened at 1250 ms reports 250.
        getReportService().reportShowLineItem(getAd(this.mAdResult), currentTimeMillis - attemptStartTime);
        // A null activity, as passed from onLoadedAd, falls back to the stored activity context.
        Context activityContext = activity == null ? getActivityContext() : activity;
        // A direct adapter displays the ad itself with no container. Its display then arrives
        // through onDisplayedDirectAd instead of onAdContainerCreated.
        if (isDirect()) {
            showDirectAd(this.mSurfaceName);
        } else {
            CreativeAdapter creativeAdapter = this.mCreativeAdapter;
            // The translucent dialog is used only when the adapter is translucent and the context
            // really is an Activity. Every other case starts InterstitialActivity.
            if (creativeAdapter == null || !creativeAdapter.isAdTranslucent() || !(activityContext instanceof Activity)) {
                Intent intent = new Intent(activityContext, InterstitialActivity.class);
                // Android requires this flag when an activity is started from a context that is
                // not an Activity, which the fallback context may be.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("DELEGATE_ID", this.mInterstitialContainerDelegateId.getId());
                activityContext.startActivity(intent);
            } else {
                new InterstitialTranslucentDialog(activityContext, this.mInterstitialContainerDelegateId.getId()).show();
            }
        }
        clearLastLoadedNetworkName();
    }

    /**
     * Shows a non-cancelable, indeterminate spinner while a show waits for the load. onLoadedAd or
     * stopAllPendingDialogAndEvents dismisses it through dismissProgressDialog.
     */
    private void presentLoadingDialog(Activity activity) {
        Context activityContext = activity == null ? getActivityContext() : activity;
        ProgressDialog progressDialog = new ProgressDialog(activityContext);
        this.mProgressDialog = progressDialog;
        progressDialog.setIndeterminate(true);
        this.mProgressDialog.setMessage("Loading...");
        this.mProgressDialog.getWindow().clearFlags(2);
        this.mProgressDialog.setCancelable(false);
        this.mProgressDialog.show();
    }

    /**
     * Adds an observer that is told when any full-screen ad appears or is dismissed. It stays
     * registered until removed with unregisterGlobalFullScreenAdObserver.
     */
    static void registerGlobalFullScreenAdObserver(FullScreenAdObserver fullScreenAdObserver) {
        mGlobalFullScreenAdObservers.add(fullScreenAdObserver);
    }

    /**
     * Sends three impression reports. The request ID and network type come from calls wrapped in
     * try blocks, so a null adapter, which throws NullPointerException, leaves the "_missing"
     * placeholders. The other adapter fields fall back to empty strings.
     */
    private void reportImpression() {
        String networkLineItemId;
        String networkLineItemName;
        String creativeId;
        String networkRequestID = "networkRequestID_missing";
        try {
            networkRequestID = this.mCreativeAdapter.getNetworkRequestID();
        } catch (Exception ignored) {
        }
        String networkType = "networkType_missing";
        try {
            networkType = this.mCreativeAdapter.getNetworkType();
        } catch (Exception ignored) {
        }
        CreativeAdapter creativeAdapter = this.mCreativeAdapter;
        if (creativeAdapter != null) {
            networkLineItemId = creativeAdapter.getNetworkLineItemId();
            networkLineItemName = this.mCreativeAdapter.getNetworkLineItemName();
            creativeId = this.mCreativeAdapter.getCreativeId();
        } else {
            creativeId = "";
            networkLineItemName = "";
            networkLineItemId = "";
        }
        // Measured only for precache loads. For example, a load completed at 5000 ms and shown at
        // 8000 ms reports 3000; a load started by show reports 0.
        long timeSinceLoad = this.mIsPrecache ? System.currentTimeMillis() - this.mLoadCompleteTime : 0L;
        getReportService().reportImpression(this.mAdResult.ad, networkType, timeSinceLoad);
        // The surfaced variant is sent only when show received a non-empty surface name.
        if (!TextUtils.isEmpty(this.mSurfaceName)) {
            getReportService().reportImpressionSurfaced(this.mAdResult.ad, networkType, this.mSurfaceName, timeSinceLoad);
        }
        getReportService().reportImpressionDetails(this.mAdResult.ad.getImpressionId(), networkLineItemId, networkLineItemName, creativeId, null, networkRequestID, networkType, 0L, null);
    }

    /**
     * Stores details of the latest full-screen impression in local storage. Without an adapter it
     * does nothing. The content's vic is null when the adapter has no ad content.
     */
    private void setAdImpressionDetails() {
        String vic;
        if (this.mCreativeAdapter != null) {
            String networkType = this.mCreativeAdapter.getNetworkType();
            String adGroupId = this.mCreativeAdapter.getAdGroupId();
            if (this.mCreativeAdapter.getAdContent() != null) {
                vic = this.mCreativeAdapter.getAdContent().getVic();
            } else {
                vic = null;
            }
            DefaultAdLocalStorage.setLastFullScreenAdImpressionDetails(getActivityContext(), new AdImpressionDetails(this.mAdResult.ad, networkType, adGroupId, vic, this.mSurfaceName, this.mCreativeAdapter.getNetworkLineItemName()));
        }
    }

    static void unregisterGlobalFullScreenAdObserver(FullScreenAdObserver fullScreenAdObserver) {
        mGlobalFullScreenAdObservers.remove(fullScreenAdObserver);
    }

    /**
     * Ends the current ad. It closes the container if there is one, then either returns to
     * waiting-free loading (continue-loading) or resets everything.
     */
    protected void adCompleted(boolean continueLoading) {
        String logTag = LOG_TAG;
        AdLog.m(logTag, "completed " + getAdSlotName() + " ", getActivityContext());
        // With both states IDLE there is nothing to end, so repeat calls after a reset return
        // without side effects.
        if (this.mDisplayState == DisplayState.IDLE && this.mLoadState == LoadState.IDLE) {
            return;
        }
        if (!this.mAdCompleted) {
            onAdCompleted();
        }
        this.mAdCompleted = true;
        // If the container has not been created yet but is opening, the method returns here.
        // onAdContainerCreated later sees mAdCompleted, closes the new container and resets.
        AdContainer adContainer = this.mAdContainer;
        if (adContainer != null) {
            adContainer.closeAd();
        } else if (this.mDisplayState == DisplayState.OPENING_CONTAINER && !isDirect()) {
            return;
        }
        // The continue-loading path applies only while a show is still waiting. Display returns to
        // IDLE and pending dialogs and timers stop, but reset is skipped, so the adapter and the
        // LOADING_AD state set by handleAdLoadFailure survive.
        if (getClientConfigOptions().isContinueLoadingEnabled() && continueLoading) {
            if (this.mDisplayState == DisplayState.WAITING_FOR_AD) {
                this.mDisplayState = DisplayState.IDLE;
                stopAllPendingDialogAndEvents();
                return;
            }
            // Any other display state is logged and falls through to a full reset.
            AdLog.e(logTag, "Unexpected DisplayState " + this.mDisplayState + " while continuing loading.");
        }
        reset();
    }

    /**
     * Runs when the ad is actually on screen, either from onAdContainerCreated or from
     * onDisplayedDirectAd. It moves the display state to DISPLAYED_AD and sends impression
     * reporting once per attempt.
     */
    void adDidAppear() {
        AdLog.m(LOG_TAG, "adDidAppear: slot=" + getAdSlotName() + " ", getActivityContext());
        Iterator<FullScreenAdObserver> it = mGlobalFullScreenAdObservers.iterator();
        while (it.hasNext()) {
            it.next().onFullScreenAdAppeared();
        }
        // Memory statistics are gathered only when the manager's memory feature flag is on. Values
        // are read from the map by fixed keys.
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            HashMap<String, Object> withinMemoryThresholdInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "After showing " + getAdSlotName());
            getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.AfterShow, (Long) withinMemoryThresholdInfo.get("USED_PSS"), (Long) withinMemoryThresholdInfo.get("AVAILABLE_PSS"), MeldelixAdsManager.getMemoryThreshold(), (Long) withinMemoryThresholdInfo.get("THRESHOLD_PSS"), (Long) withinMemoryThresholdInfo.get("TOTAL_DEVICE_MEM"), (String) withinMemoryThresholdInfo.get("MESSAGE"));
        }
        this.mDisplayState = DisplayState.DISPLAYED_AD;
        // The display, creative-load and expiry timeouts no longer apply once the ad is visible.
        cancelDisplayTimeout();
        cancelCreativeLoadTimeout();
        cancelExpiryTimeout();
        // If closing is already allowed, the adapter is told that no close button position is
        // needed. Otherwise startCloseDelay runs, which does nothing here and can be overridden by
        // subclasses.
        if (isCloseAllowed()) {
            this.mCreativeAdapter.onCloseAllowedChanged(DismissalOptions.CloseButtonPosition.NONE);
        } else {
            startCloseDelay();
        }
        // This is the display start for dismissal duration and the incentivized confirm dialog.
        // onAdContainerVisible moves it forward after each resume.
        this.mDisplayStartTime = System.currentTimeMillis();
        setAdImpressionDetails();
        if (!this.mDidReportImpression) {
            this.mDidReportImpression = true;
            // Two durations are reported; for example, an attempt at 1000 ms, a container open at
            // 1400 ms and display at 1900 ms report 900 and 500.
            getReportService().reportDisplayedAd(this.mAdResult.ad, System.currentTimeMillis() - this.mAttemptStartTime, System.currentTimeMillis() - this.mOpenContainerTime, 0);
            reportImpression();
            // Creatives that are not third-party get revenue data sent and reported right away.
            // For third-party creatives this step is left to the onReceivedIlrd delegate callback.
            if (this.mAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
                onReceivedIlrd(this.mAdResult.ad.getImpressionId());
            }
        }
        notifyDelegatesDisplayedAd();
        // Cmp creatives are reported as dismissed immediately after display, with a duration of 0.
        if (this.mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.Cmp) {
            getReportService().reportDismissedAd(this.mAdResult.ad, 0L, null);
        }
    }

    abstract void addDelegateInternal(InterstitialAdDelegate interstitialAdDelegate);

    /**
     * No-op counterpart to startCloseDelay. stopAllPendingDialogAndEvents calls it so overrides
     * can stop their delay timer.
     */
    void cancelCloseDelay() {
    }

    abstract void cancelCreativeLoadTimeout();

    abstract void cancelDisplayTimeout();

    abstract void cancelExpiryTimeout();

    /**
     * Removes any scheduled backgrounded report from the handler and forgets it, so a stale report
     * cannot fire after a reset.
     */
    void cancelPendingReportBackgrounded() {
        if (this.mReportBackgroundedAdRunnable != null) {
            getHandler().removeCallbacks(this.mReportBackgroundedAdRunnable);
        }
        this.mReportBackgroundedAdRunnable = null;
    }

    /**
     * Destruction waits while a display is in progress: only the flag is set, and reset() calls
     * destroy again once display is IDLE.
     */
    public void destroy() {
        if (getDisplayState() != DisplayState.IDLE) {
            this.mDestroyDeferred = true;
            return;
        }
        // A loaded but never-shown ad is reported as discarded, with its age since load
        // completion.
        if (this.mLoadState == LoadState.AD_READY) {
            getReportService().reportDiscardedAd(this.mAdResult.ad, System.currentTimeMillis() - this.mLoadCompleteTime, AdEvent.DiscardCause.Destroyed);
        }
        clearLastLoadedNetworkName();
        reset();
        // Unregisters the container delegate ID, so containers can no longer find this controller.
        InterstitialAdContainerDelegateProvider.onDelegateDestroyed(this.mInterstitialContainerDelegateId);
    }

    /**
     * Runs the onBeforeDestroy hook before the adapter is torn down, then clears the field so
     * later calls return early.
     */
    void destroyCreativeAdapter() {
        if (this.mCreativeAdapter == null) {
            return;
        }
        onBeforeDestroy(this.mCreativeAdapter);
        this.mCreativeAdapter.destroyAd();
        this.mCreativeAdapter = null;
    }

    abstract void destroyInternal();

    /**
     * dismiss() can throw if the dialog's window is already gone. The error is logged and the
     * field is cleared anyway.
     */
    void dismissProgressDialog() {
        ProgressDialog progressDialog = this.mProgressDialog;
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                AdLog.e(LOG_TAG, "Could not properly dismiss progress dialog", e);
            }
            this.mProgressDialog = null;
        }
    }

    public AdContainer getAdContainer() {
        return this.mAdContainer;
    }

    public AdSlotResult getAdResult() {
        return this.mAdResult;
    }

    /**
     * Creates a random UUID only if none exists, so loadAd and show in the same attempt share one
     * ID. setInternalAdParametersToInitial clears it for the next attempt.
     */
    protected String getAndUpdateRequestId() {
        if (this.mRequestId == null) {
            this.mRequestId = UUID.randomUUID().toString();
        }
        return this.mRequestId;
    }

    long getAttemptStartTime() {
        return this.mAttemptStartTime;
    }

    long getDisplayStartTime() {
        return this.mDisplayStartTime;
    }

    DisplayState getDisplayState() {
        return this.mDisplayState;
    }

    LoadState getLoadState() {
        return this.mLoadState;
    }

    public boolean getRewardCreditGranted() {
        return this.mRewardCreditGranted;
    }

    public String getSurfaceName() {
        return this.mSurfaceName;
    }

    /**
     * Reports a display failure once per attempt, notifies delegates and then ends the ad through
     * adCompleted. That call either resets the slot or, when continuing to load, returns the
     * display state to IDLE.
     */
    protected void handleAdFailure(AdEvent.FailedAdCause failedAdCause, String message, boolean continueLoading, AdLifeCycleCallbackDetails adLifeCycleCallbackDetails) {
        if (continueLoading) {
            // Only timeout load failures can trigger continue-loading, so this report always gives
            // Timeout as its cause.
            getReportService().reportContinueLoadAd(getAdSlotName(), this.mAdResult, getAdSlotType(), this.mIsPrecache, System.currentTimeMillis() - this.mAttemptStartTime, AdEvent.FailedLoadAdCause.Timeout, message, this.mCreativesAttempted, this.mDisplayState.getEventState(), this.mRestartState, !this.mDidReportImpression);
        }
        if (!this.mDidReportImpression) {
            long openContainerDuration = 0;
            this.mDidReportImpression = true;
            // The container-open duration stays 0 when presentContainer never ran.
            if (this.mOpenContainerTime != 0) {
                openContainerDuration = System.currentTimeMillis() - this.mOpenContainerTime;
            }
            Double publisherRevenue = null;
            String networkRequestID = "";
            String networkType = "";
            String networkLineItemId = "";
            String networkLineItemName = "";
            String creativeId = "";
            CreativeAdapter creativeAdapter = this.mCreativeAdapter;
            if (creativeAdapter != null) {
                networkRequestID = creativeAdapter.getNetworkRequestID();
                networkType = this.mCreativeAdapter.getNetworkType();
                publisherRevenue = this.mCreativeAdapter.getPublisherRevenue();
                networkLineItemId = this.mCreativeAdapter.getNetworkLineItemId();
                networkLineItemName = this.mCreativeAdapter.getNetworkLineItemName();
                creativeId = this.mCreativeAdapter.getCreativeId();
            }
            AdSlotResult adSlotResult = this.mAdResult;
            // Falls back to an empty impression ID when there is no ad result.
            String impressionId = (adSlotResult == null || adSlotResult.ad == null) ? "" : this.mAdResult.ad.getImpressionId();
            getReportService().reportFailedAd(getReportingAdSlotName(), this.mAdResult, getAdSlotType(), getSurfaceName(), System.currentTimeMillis() - this.mAttemptStartTime, 0, failedAdCause, message, openContainerDuration);
            // The time since load completion is sent only when a load has completed; otherwise it
            // is 0.
            getReportService().reportFailedAdDetails(impressionId, networkLineItemId, networkLineItemName, creativeId, publisherRevenue, networkRequestID, networkType, this.mLoadCompleteTime > 0 ? System.currentTimeMillis() - this.mLoadCompleteTime : 0L);
            String requestImpressionId = getImpressionId(this.mAdResult, this.mRequestId);
            if (failedAdCause == AdEvent.FailedAdCause.Unfulfilled) {
                getReportService().reportUnfulfilled(getAdSlotName(), requestImpressionId, getUnfulfilledMask(this.mAdResult), this.mLastProviderError);
            }
        }
        // A memory-threshold failure uses its own notification with the "SHOW" stage. Every other
        // cause notifies display failure, with default details built from the cause name when none
        // were supplied.
        if (failedAdCause == AdEvent.FailedAdCause.MemoryThreshold) {
            notifyDelegatesFailedMemoryThreshold("SHOW");
        } else {
            if (adLifeCycleCallbackDetails == null) {
                adLifeCycleCallbackDetails = new AdLifeCycleCallbackDetails(failedAdCause.toString(), message, 0L);
            }
            notifyDelegatesFailedToDisplayAd(continueLoading, adLifeCycleCallbackDetails);
        }
        adCompleted(continueLoading);
    }

    /**
     * Handles a failed load. It records and reports the failure, may switch to continue-loading,
     * and then turns the failure into a display failure if a show is waiting or opening.
     */
    protected void handleAdLoadFailure(AdEvent.FailedLoadAdCause failedLoadAdCause, String message, AdLifeCycleCallbackDetails adLifeCycleCallbackDetails) {
        AdLifeCycleCallbackDetails loadFailureDetails = adLifeCycleCallbackDetails;
        // A memory-threshold load failure is reported with the "PRECACHE" stage, and the method
        // returns without touching either state.
        if (failedLoadAdCause == AdEvent.FailedLoadAdCause.MemoryThreshold) {
            getReportService().reportFailedLoadAd(getAdSlotName(), this.mAdResult, getAdSlotType(), this.mIsPrecache, System.currentTimeMillis() - this.mLoadStartTime, failedLoadAdCause, message, this.mCreativesAttempted, this.mDisplayState.getEventState(), this.mRestartState, this.mLastProviderError);
            notifyDelegatesFailedMemoryThreshold("PRECACHE");
            return;
        }
        boolean continueLoading = false;
        // Only a load that is still running moves to FAILED and is reported. When the load state
        // is anything else, the method goes straight to the display handling below.
        if (this.mLoadState == LoadState.LOADING_AD) {
            this.mLoadState = LoadState.FAILED;
            this.mFailedLoadAdCause = failedLoadAdCause;
            getReportService().reportFailedLoadAd(getAdSlotName(), this.mAdResult, getAdSlotType(), this.mIsPrecache, System.currentTimeMillis() - this.mLoadStartTime, failedLoadAdCause, message, this.mCreativesAttempted, this.mDisplayState.getEventState(), this.mRestartState, this.mLastProviderError);
            if (loadFailureDetails == null) {
                loadFailureDetails = new AdLifeCycleCallbackDetails(failedLoadAdCause.toString(), message, 0L);
            }
            notifyDelegatesFailedToLoadAd(loadFailureDetails);
            // With continue-loading enabled, a timeout puts the load state back to LOADING_AD and
            // records LoadingContinued. The delegates have already been told that the load failed.
            if (getClientConfigOptions().isContinueLoadingEnabled() && failedLoadAdCause == AdEvent.FailedLoadAdCause.Timeout) {
                this.mLoadState = LoadState.LOADING_AD;
                this.mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadingContinued;
                continueLoading = true;
            }
        }
        // With no show waiting or opening, only the subclass's shared-ad states are reset and no
        // display failure is raised.
        if (this.mDisplayState != DisplayState.WAITING_FOR_AD && this.mDisplayState != DisplayState.OPENING_CONTAINER) {
            resetStatesForSharedAd();
            return;
        }
        // Maps the load cause to a display cause: Unfulfilled and AdAbandoned keep their meaning,
        // and every other cause becomes LoadFailed.
        AdEvent.FailedAdCause failedAdCause = AdEvent.FailedAdCause.LoadFailed;
        if (failedLoadAdCause == AdEvent.FailedLoadAdCause.Unfulfilled) {
            failedAdCause = AdEvent.FailedAdCause.Unfulfilled;
        } else if (failedLoadAdCause == AdEvent.FailedLoadAdCause.AdAbandoned) {
            failedAdCause = AdEvent.FailedAdCause.AdAbandoned;
        }
        handleAdFailure(failedAdCause, message, continueLoading, adLifeCycleCallbackDetails);
    }

    /**
     * Asks the user to confirm leaving an incentivized ad before the reward is earned. It needs a
     * container for the dialog's context, replaces any dialog already shown, and hides the ad
     * while the dialog is up.
     */
    protected void handleIncentivizedCloseBeforeCredit() {
        if (getAdContainer() == null) {
            return;
        }
        AlertDialog confirmDismissDialog = this.mConfirmDismissDialog;
        if (confirmDismissDialog != null) {
            confirmDismissDialog.dismiss();
            this.mConfirmDismissDialog = null;
        }
        // Whole seconds spent in the ad; for example, a display start at 10000 ms and a close at
        // 25500 ms give 15.
        final long durationInAd = (System.currentTimeMillis() - getDisplayStartTime()) / 1000;
        this.mConfirmDismissDialog = BaseCreativeAdapter.getConfirmDismissDialog(getAdContainer().getContext(), this.mAdResult.ad, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The first listener reports that leaving was confirmed and ends the ad without
                // continue-loading.
                BaseInterstitialController.this.getReportService().reportActivityCancelDialog(BaseInterstitialController.this.mAdResult.ad, durationInAd, true);
                dialogInterface.dismiss();
                BaseInterstitialController.this.adCompleted(false);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The second listener reports that leaving was declined and makes the ad visible
                // to the adapter again.
                BaseInterstitialController.this.getReportService().reportActivityCancelDialog(BaseInterstitialController.this.mAdResult.ad, durationInAd, false);
                BaseInterstitialController.this.mCreativeAdapter.onAdVisible();
            }
        });
        this.mConfirmDismissDialog.show();
        this.mCreativeAdapter.onAdHidden();
    }

    @Override
    public void handleSerialW2EProceed() {
    }

    /**
     * True only when an adapter exists and shows its ad itself, without a container.
     */
    protected final boolean isDirect() {
        CreativeAdapter creativeAdapter = this.mCreativeAdapter;
        return creativeAdapter != null && creativeAdapter.isDirect();
    }

    boolean isPrecachingForLoad() {
        return this.mIsPrecache;
    }

    /**
     * True when the adapter's ad group ID appears in the configured reservebid ad units. A missing
     * adapter or group ID gives false.
     */
    protected boolean isReservebidAd() {
        return this.mCreativeAdapter != null && this.mCreativeAdapter.getAdGroupId() != null && ReservebidConfiguration.getInstance().getAdUnits().contains(this.mCreativeAdapter.getAdGroupId());
    }

    /**
     * Sets the load state to LOADING_AD, ensures a request ID exists and reports the load. show()
     * calls it on every attempt that gets past its precachedOnly checks.
     */
    void loadAd() {
        AdLog.m(LOG_TAG, "loading " + getAdSlotName() + " ", getActivityContext());
        setInternalStatesToLoading();
        getAndUpdateRequestId();
        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), this.mRequestId, this.mIsPrecache, null);
    }

    /**
     * The start time and timeout are set before the adapter starts loading, so onLoadedAd can
     * report the creative load duration. It requires mCreativeAdapter to be set.
     */
    void loadAdCreative() {
        this.mLoadCreativeStartTime = System.currentTimeMillis();
        startCreativeLoadTimeout();
        this.mCreativeAdapter.loadAd(getActivityContext());
    }

    abstract void notifyDelegatesDismissedAd();

    abstract void notifyDelegatesDisplayedAd();

    abstract void notifyDelegatesFailedMemoryThreshold(String stage);

    abstract void notifyDelegatesFailedToDisplayAd(boolean continueLoading, AdLifeCycleCallbackDetails adLifeCycleCallbackDetails);

    abstract void notifyDelegatesFailedToLoadAd(AdLifeCycleCallbackDetails adLifeCycleCallbackDetails);

    abstract void notifyDelegatesLoadedAd(AdLifeCycleCallbackDetails adLifeCycleCallbackDetails);

    abstract void notifyDelegatesLoadedAdInternal();

    abstract void notifyDelegatesSkippedAd();

    protected void onAdCompleted() {
    }

    /**
     * A container created when no ad is ready is closed straight away and not kept.
     */
    @Override
    public void onAdContainerCreated(AdContainer adContainer) {
        if (this.mLoadState != LoadState.AD_READY) {
            adContainer.closeAd();
            return;
        }
        this.mAdContainer = adContainer;
        // The ad ended while the container was opening, the case where adCompleted returned early.
        // The container is closed here and the slot reset.
        if (this.mAdCompleted) {
            adContainer.closeAd();
            reset();
            return;
        }
        // The onBeforeShow hook runs before the adapter renders into the container, and
        // adDidAppear follows directly.
        onBeforeShow(this.mCreativeAdapter, adContainer);
        this.mCreativeAdapter.showAd(this.mAdContainer);
        adDidAppear();
    }

    @Override
    public void onAdContainerDestroyed(AdContainer adContainer) {
        if (this.mAdContainer != adContainer) {
            return;
        }
        adCompleted(false);
    }

    @Override
    public void onAdContainerHidden(AdContainer adContainer) {
        if (this.mAdContainer == adContainer) {
            CreativeAdapter creativeAdapter = this.mCreativeAdapter;
            if (creativeAdapter != null) {
                creativeAdapter.onAdHidden();
            }
            this.mLastContainerHiddenTime = System.currentTimeMillis();
            if (this.mLastContainerVisibleTime != 0) {
                // For example, a display start at 2000 ms and a hide at 9000 ms give 7000. The
                // background figure equals it only when the ad was displayed, and is 0 otherwise.
                final long displayMs = this.mLastContainerHiddenTime - this.mDisplayStartTime;
                final long backgroundMs = this.mDisplayState == DisplayState.DISPLAYED_AD ? displayMs : 0L;
                final AdEvent.DisplayState eventState = this.mDisplayState.getEventState();
                cancelPendingReportBackgrounded();
                this.mReportBackgroundedAdRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The ad may have been reset during the delay, which clears mAdResult, so
                        // the runnable checks for that first.
                        if (BaseInterstitialController.this.mAdResult != null) {
                            BaseInterstitialController.this.getReportService().reportBackgroundedAd(BaseInterstitialController.this.mAdResult.ad, eventState, 0L, displayMs, backgroundMs);
                        }
                    }
                };
                getHandler().postDelayed(this.mReportBackgroundedAdRunnable, 10000L);
            }
        }
    }

    @Override
    public void onAdContainerVisible(AdContainer adContainer) {
        if (this.mAdContainer == adContainer) {
            CreativeAdapter creativeAdapter = this.mCreativeAdapter;
            if (creativeAdapter != null) {
                creativeAdapter.onAdVisible();
            }
            this.mLastContainerVisibleTime = System.currentTimeMillis();
            if (this.mDisplayState == DisplayState.DISPLAYED_AD) {
                this.mDisplayStartTime = System.currentTimeMillis();
            }
            if (this.mLastContainerHiddenTime != 0) {
                getReportService().reportResumedAd(this.mAdResult.ad, this.mDisplayState.getEventState(), this.mLastContainerVisibleTime - this.mLastContainerHiddenTime, false);
            }
        }
    }

    @Override
    public void onClickedAd(CreativeAdapter creativeAdapter) {
        AdContainer adContainer;
        if (this.mAdResult.ad.shouldCloseOnClickthrough() && (adContainer = this.mAdContainer) != null) {
            adContainer.closeAd();
        }
    }

    @Override
    public void onCollapsedAd(CreativeAdapter creativeAdapter) {
    }

    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter) {
        if (!this.mRewardCreditGranted && this.mAdResult.ad.isIncentivized()) {
            handleIncentivizedCloseBeforeCredit();
            return;
        }
        AdContainer adContainer = this.mAdContainer;
        if (adContainer != null) {
            adContainer.closeAd();
        }
    }

    @Override
    public void onDirectAdClosed(CreativeAdapter creativeAdapter) {
        if (this.mCreativeAdapter != creativeAdapter) {
            return;
        }
        adCompleted(false);
    }

    @Override
    public void onDisplayedDirectAd(CreativeAdapter creativeAdapter) {
        if (this.mCreativeAdapter != creativeAdapter) {
            return;
        }
        adDidAppear();
    }

    @Override
    public void onExpandedAd(CreativeAdapter creativeAdapter) {
    }

    @Override
    public void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter, AdLifeCycleCallbackDetails adLifeCycleCallbackDetails) {
        if (this.mCreativeAdapter != creativeAdapter) {
            return;
        }
        handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "onFailedToDisplayDirectAd", false, adLifeCycleCallbackDetails);
    }

    @Override
    public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String providerError, AdLifeCycleCallbackDetails adLifeCycleCallbackDetails) {
        if (this.mCreativeAdapter != creativeAdapter) {
            return;
        }
        cancelCreativeLoadTimeout();
        AdSlotResult adSlotResult = this.mAdResult;
        // A missing result or a non-third-party creative is recorded as LoadLineItemFailed. For
        // third-party creatives the provider failure is flagged, the lost auction is reported, the
        // provider error is kept, and mFailedLoadAdCause stays as it was.
        if (adSlotResult == null || adSlotResult.ad == null || this.mAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
            this.mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
            getReportService().reportFailedLoadLineItem(getAdSlotName(), this.mRequestId, null, System.currentTimeMillis() - this.mLoadStartTime, AdEvent.FailedLoadLineItemCause.LoadContentFailed, providerError);
        } else {
            this.mProviderFailed = true;
            getReportService().reportFailedLoadLineItem(this.mAdResult.ad, System.currentTimeMillis() - this.mLoadStartTime, AdEvent.FailedLoadLineItemCause.ProviderFailed, providerError);
            getReportService().reportAuctionResults(creativeAdapter.getPublisherRevenue(), this.mAdResult.ad.getLineItemId(), this.mAdResult.ad.getCreativeId(), this.mAdResult.ad.getBidfloorEvaluationExpressionId(), this.mAdResult.ad.getImpressionId(), getTargetingKeywordsForReporting(creativeAdapter), false, providerError);
            this.mLastProviderError = providerError;
        }
        handleAdLoadFailure(this.mFailedLoadAdCause, providerError, adLifeCycleCallbackDetails);
    }

    @Override
    public void onIncentivizedAdCredit() {
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "onIncentivizedAdCredit");
        }
        if (!this.mRewardCreditGranted) {
            this.mRewardCreditGranted = true;
            AdSlotResult adSlotResult = this.mAdResult;
            LineItem lineItem = adSlotResult != null ? adSlotResult.ad : null;
            if (lineItem != null) {
                IncentivizedReward incentivizedReward = lineItem.getIncentivizedReward();
                // Completion is reported and a credit queued only for a reward that has worth. The
                // credit is queued only when a queue was given, and is tagged with the surface,
                // line item and creative IDs.
                if (incentivizedReward != null && incentivizedReward.hasWorth()) {
                    getReportService().reportActivityClientComplete(lineItem);
                    if (this.mIncentivizedCreditQueue != null) {
                        IncentivizedCredit incentivizedCredit = lineItem.getIncentivizedCredit();
                        incentivizedCredit.setSurfaceName(this.mSurfaceName);
                        incentivizedCredit.setLineItemId(lineItem.getLineItemId());
                        incentivizedCredit.setCreativeId(lineItem.getCreativeId());
                        this.mIncentivizedCreditQueue.addCredit(incentivizedCredit);
                    }
                }
            }
        }
    }

    @Override
    public void onLoadedAd(CreativeAdapter creativeAdapter, AdLifeCycleCallbackDetails adLifeCycleCallbackDetails) {
        if (this.mCreativeAdapter != creativeAdapter) {
            return;
        }
        this.mLoadState = LoadState.AD_READY;
        this.mLoadCompleteTime = System.currentTimeMillis();
        if (this.mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
            getReportService().reportAuctionResults(creativeAdapter.getPublisherRevenue(), this.mAdResult.ad.getLineItemId(), this.mAdResult.ad.getCreativeId(), this.mAdResult.ad.getBidfloorEvaluationExpressionId(), this.mAdResult.ad.getImpressionId(), getTargetingKeywordsForReporting(creativeAdapter), true, creativeAdapter.getNetworkType());
        }
        // Reports two durations: from the start of the slot load, and from the start of the
        // creative load in loadAdCreative.
        getReportService().reportLoadedAd(this.mAdResult.ad, this.mIsPrecache, false, System.currentTimeMillis() - this.mLoadStartTime, System.currentTimeMillis() - this.mLoadCreativeStartTime, this.mCreativesAttempted, this.mDisplayState.getEventState(), this.mRestartState);
        getReportService().reportLoadedAdDetails(this.mAdResult.ad, this.mRequestId, creativeAdapter.getNetworkRequestID(), creativeAdapter.getNetworkType(), creativeAdapter.getNetworkLineItemId(), creativeAdapter.getPublisherRevenue(), creativeAdapter.getBannerAdSize());
        notifyDelegatesLoadedAdInternal();
        // The callback details are cached before the delegates are notified, so they are available
        // to later callers.
        this.mCachedAdLifeCycleCallbackDetails = adLifeCycleCallbackDetails;
        notifyDelegatesLoadedAd(adLifeCycleCallbackDetails);
        if (getDisplayState() == DisplayState.WAITING_FOR_AD) {
            dismissProgressDialog();
            presentContainer(null);
        }
    }

    @Override
    public void onLoadedAdInternal(CreativeAdapter creativeAdapter) {
        if (this.mCreativeAdapter != creativeAdapter) {
            return;
        }
        notifyDelegatesLoadedAdInternal();
    }

    @Override
    public void onReceivedIlrd(String impressionId) {
        sendIlrdToClient(this.mAdResult, this.mCreativeAdapter);
        reportImpressionIlrd();
    }

    @Override
    public void onUserRequestedClose(AdContainer adContainer) {
        if (this.mAdContainer != adContainer || !isCloseAllowed()) {
            return;
        }
        CreativeAdapter creativeAdapter = this.mCreativeAdapter;
        if (creativeAdapter != null) {
            creativeAdapter.requestClose();
        } else {
            adCompleted(false);
        }
    }

    /**
     * Needs the line item and the adapter. After the report it clears the adapter's revenue data.
     */
    protected void reportImpressionIlrd() {
        if (this.mAdResult == null || this.mAdResult.ad == null || this.mCreativeAdapter == null) {
            AdLog.w(LOG_TAG, "Failed to call reportImpressionIlrd due to line item or creativeAdapter is not available");
            return;
        }
        getReportService().reportImpressionIlrd(this.mAdResult.ad.getImpressionId(), this.mCreativeAdapter, isReservebidAd());
        CreativeAdapter creativeAdapter = this.mCreativeAdapter;
        if (creativeAdapter != null) {
            creativeAdapter.clearRevenueData();
        }
    }

    void reset() {
        reset(false);
    }

    /**
     * Reports dismissal if the ad was displayed, destroys the adapter and, when forced or while a
     * display is in progress, clears the states and per-attempt data.
     */
    void reset(boolean force) {
        this.mVolumeSettings.restoreVolume();
        if (this.mDisplayState == DisplayState.DISPLAYED_AD) {
            // The duration runs from the last display start, which onAdContainerVisible moves
            // forward after each resume.
            getReportService().reportDismissedAd(this.mAdResult.ad, System.currentTimeMillis() - this.mDisplayStartTime, null);
            notifyDelegatesDismissedAd();
            Iterator<FullScreenAdObserver> it = mGlobalFullScreenAdObservers.iterator();
            while (it.hasNext()) {
                it.next().onFullScreenAdDismissed();
            }
        }
        if (this.mCreativeAdapter != null) {
            // The adapter must be destroyed on the handler's thread
            if (Looper.myLooper() == getHandler().getLooper()) {
                destroyCreativeAdapter();
            } else {
                // The posted runnable reads mCreativeAdapter when it runs, not when it is posted,
                // so it destroys whatever adapter is current at that moment.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        BaseInterstitialController.this.destroyCreativeAdapter();
                    }
                });
            }
        }
        // With display IDLE and no force, the load state, ad result and timers are kept as they
        // are, although the adapter is still destroyed above.
        if (force || this.mDisplayState != DisplayState.IDLE) {
            setInternalStatesToInitial();
            if (this.mDestroyDeferred) {
                this.mDestroyDeferred = false;
                // destroy() runs its own reset. With display now IDLE that nested reset skips this
                // block, but it still dismisses the confirm dialog and clears the reward flag
                // before this method returns.
                destroy();
                return;
            }
            setInternalAdParametersToInitial();
            stopAllPendingDialogAndEvents();
        }
        AlertDialog alertDialog = this.mConfirmDismissDialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
            this.mConfirmDismissDialog = null;
        }
        this.mRewardCreditGranted = false;
    }

    abstract void resetStatesForSharedAd();

    /**
     * Sends revenue, precision, country, impression details and the last bidfloor to the
     * impression tracker singleton. The exclusion flag is false when there is no line item, and
     * nothing is sent without both a result and an adapter.
     */
    protected void sendIlrdToClient(AdSlotResult adSlotResult, CreativeAdapter creativeAdapter) {
        String vic;
        if (adSlotResult == null || creativeAdapter == null) {
            return;
        }
        LineItem lineItem = adSlotResult.ad;
        if (creativeAdapter.getAdContent() != null) {
            vic = creativeAdapter.getAdContent().getVic();
        } else {
            vic = null;
        }
        MeldelixAdsImpressionTracker.getInstance().send(creativeAdapter.getRevenue(), creativeAdapter.getPrecision(), creativeAdapter.getCountry(), new AdImpressionDetails(lineItem, creativeAdapter.getNetworkName(), creativeAdapter.getAdGroupId(), vic, this.mSurfaceName, creativeAdapter.getNetworkLineItemName()), lineItem == null ? false : lineItem.excludeFromDynamicBidfloorComputations(), AdEngineClientStorage.getSharedStorage(getActivityContext()), creativeAdapter.getLastLoadedBidfloor());
    }

    void setAdContainer(AdContainer adContainer) {
        this.mAdContainer = adContainer;
    }

    @Override
    protected void setInternalAdParametersToInitial() {
        super.setInternalAdParametersToInitial();
        this.mAdResult = null;
        this.mRequestId = null;
        this.mAdContainer = null;
        this.mDidReportImpression = false;
        this.mAdCompleted = false;
        this.mFailedLoadAdCause = null;
        this.mLastContainerHiddenTime = 0L;
        this.mLastContainerVisibleTime = 0L;
        this.mOpenContainerTime = 0L;
        this.mLoadCreativeStartTime = 0L;
        this.mAttemptStartTime = 0L;
        this.mDisplayStartTime = 0L;
    }

    /**
     * Returns both state machines to IDLE and the restart state to Never. Timestamps and the ad
     * result are left alone.
     */
    void setInternalStatesToInitial() {
        this.mDisplayState = DisplayState.IDLE;
        this.mLoadState = LoadState.IDLE;
        this.mRestartState = AdEvent.RestartState.Never;
    }

    void setInternalStatesToLoading() {
        // A load counts as a precache only when no show is waiting. A load started from show()
        // sees WAITING_FOR_AD and records false.
        this.mLoadStartTime = System.currentTimeMillis();
        this.mLoadState = LoadState.LOADING_AD;
        this.mIsPrecache = this.mDisplayState == DisplayState.IDLE;
    }

    void setRequestId(String requestId) {
        this.mRequestId = requestId;
    }

    /**
     * Starts one display attempt. It rejects the call if a display is in progress, reports the
     * attempt, checks memory, handles precachedOnly cases without loading, and otherwise starts
     * the load and either opens the container or shows the spinner.
     */
    void show(Activity activity, boolean precachedOnly, String surfaceName) {
        String impressionId;
        String networkLineItemName;
        String networkType;
        String creativeId;
        AdLog.d(LOG_TAG, "show: precachedOnly=" + precachedOnly + ", displayState=" + this.mDisplayState);
        if (this.mDisplayState != DisplayState.IDLE) {
            AdLog.d(LOG_TAG, "  ==> display state is not IDLE, bailing!");
            return;
        }
        // Without precachedOnly, a failed load is cleared with a forced reset so the attempt can
        // load again. With precachedOnly the failure is reported below instead.
        if (this.mLoadState == LoadState.FAILED && !precachedOnly) {
            AdLog.d(LOG_TAG, "show: loadState == FAILED and not precachedOnly, calling reset(true)");
            reset(true);
        }
        String networkLineItemId = "";
        // An empty surface name only logs a warning. The attempt continues, but the surfaced
        // impression report is skipped later.
        if (TextUtils.isEmpty(surfaceName)) {
            AdLog.w(LOG_TAG, "Empty surfaceName passed. You should be passing a non-empty surfaceName.");
        }
        this.mSurfaceName = surfaceName;
        this.mDisplayState = DisplayState.WAITING_FOR_AD;
        this.mAttemptStartTime = System.currentTimeMillis();
        getAndUpdateRequestId();
        // Time since the load started, or 0 when no load has begun.
        long timeSinceLoadStart = this.mLoadState != LoadState.IDLE ? System.currentTimeMillis() - this.mLoadStartTime : 0L;
        AdSlotResult adSlotResult = this.mAdResult;
        // Without a line item, the request ID stands in as the impression ID for the attempt
        // report.
        if (adSlotResult == null || adSlotResult.ad == null) {
            impressionId = this.mRequestId;
        } else {
            impressionId = this.mAdResult.ad.getImpressionId();
        }
        CreativeAdapter creativeAdapter = this.mCreativeAdapter;
        if (creativeAdapter != null) {
            networkType = creativeAdapter.getNetworkType();
            networkLineItemId = this.mCreativeAdapter.getNetworkLineItemId();
            networkLineItemName = this.mCreativeAdapter.getNetworkLineItemName();
            creativeId = this.mCreativeAdapter.getCreativeId();
        } else {
            networkLineItemName = "";
            networkType = "";
            creativeId = "";
        }
        getReportService().reportAttemptAd(getReportingAdSlotName(), getAdSlotType(), networkLineItemId, networkLineItemName, creativeId, this.mLoadState.getJsonValue(), timeSinceLoadStart, 0, impressionId, networkType);
        if (MeldelixAdsManager.memoryFeatureEnabled) {
            HashMap<String, Object> withinMemoryThresholdInfo = MemoryUtils.getWithinMemoryThresholdInfo(getActivityContext(), "Showing " + getAdSlotName());
            getReportService().reportMemoryStats(getAdSlotName(), null, AdEvent.MemoryState.BeforeShow, (Long) withinMemoryThresholdInfo.get("USED_PSS"), (Long) withinMemoryThresholdInfo.get("AVAILABLE_PSS"), MeldelixAdsManager.getMemoryThreshold(), (Long) withinMemoryThresholdInfo.get("THRESHOLD_PSS"), (Long) withinMemoryThresholdInfo.get("TOTAL_DEVICE_MEM"), (String) withinMemoryThresholdInfo.get("MESSAGE"));
            // Below the memory threshold the show fails with MemoryThreshold. handleAdFailure then
            // notifies the "SHOW" stage and ends the attempt.
            if (MeldelixAdsManager.isMemoryThresholdEnabled() && !((Boolean) withinMemoryThresholdInfo.get("IS_WITHIN_MEMORY_THRESHOLD")).booleanValue()) {
                handleAdFailure(AdEvent.FailedAdCause.MemoryThreshold, (String) withinMemoryThresholdInfo.get("MESSAGE"), false, null);
                return;
            }
        }
        // precachedOnly never starts a new load. A load in progress is abandoned, IDLE fails as
        // NoAd and FAILED uses the stored cause; AD_READY falls through.
        if (precachedOnly) {
            if (this.mLoadState == LoadState.LOADING_AD) {
                // Display returns to IDLE and only the shared-ad states are reset, not
                // adCompleted, so the running load and its adapter are not torn down.
                this.mDisplayState = DisplayState.IDLE;
                String reportingAdSlotName = getReportingAdSlotName();
                AdSlotResult currentAdResult = this.mAdResult;
                LineItem.AdSlotType adSlotType = getAdSlotType();
                String currentSurfaceName = getSurfaceName();
                long currentTimeMillis = System.currentTimeMillis();
                long attemptStartTime = this.mAttemptStartTime;
                getReportService().reportFailedAd(reportingAdSlotName, currentAdResult, adSlotType, currentSurfaceName, currentTimeMillis - attemptStartTime, 0, AdEvent.FailedAdCause.AdAbandoned, "game called i12.show with precachedOnly and we were still loading.", 0L);
                notifyDelegatesFailedToDisplayAd(false, null);
                resetStatesForSharedAd();
                return;
            } else if (this.mLoadState == LoadState.IDLE) {
                handleAdFailure(AdEvent.FailedAdCause.NoAd, "game called i12.show with precachedOnly flag without ever trying to precache", false, null);
                return;
            } else if (this.mLoadState == LoadState.FAILED) {
                // A stored Unfulfilled cause stays Unfulfilled; any other stored cause is reported
                // as LoadFailed.
                handleAdFailure(this.mFailedLoadAdCause == AdEvent.FailedLoadAdCause.Unfulfilled ? AdEvent.FailedAdCause.Unfulfilled : AdEvent.FailedAdCause.LoadFailed, "game called i12.show with precachedOnly flag but precache failed", false, null);
                return;
            }
        }
        // After loadAd and the display timeout, the load state decides between opening the
        // container and showing the loading spinner.
        loadAd();
        startDisplayTimeout();
        if (this.mLoadState == LoadState.AD_READY) {
            presentContainer(activity);
        } else if (this.mLoadState == LoadState.LOADING_AD) {
            presentLoadingDialog(activity);
        }
    }

    /**
     * Direct ads are shown by the adapter itself, labelled with the surface name.
     */
    protected void showDirectAd(String surfaceName) {
        this.mCreativeAdapter.showDirectAd(surfaceName);
    }

    void startCloseDelay() {
    }

    abstract void startCreativeLoadTimeout();

    abstract void startDisplayTimeout();

    abstract void startExpiryTimeout();

    /**
     * Stops everything pending for the attempt: the loading spinner, the display, creative-load
     * and expiry timeouts, the close delay and the delayed backgrounded report.
     */
    void stopAllPendingDialogAndEvents() {
        dismissProgressDialog();
        cancelDisplayTimeout();
        cancelCreativeLoadTimeout();
        cancelCloseDelay();
        cancelPendingReportBackgrounded();
        cancelExpiryTimeout();
    }
}
