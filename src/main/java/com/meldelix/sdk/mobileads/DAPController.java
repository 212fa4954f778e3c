/*
 * Runs a dynamic ad placement icon that may carry a rewarded or interstitial full-screen ad, on
 * top of the base banner controller's load and rotate cycle. When a queued result arrives,
 * presentAd stores the offer text and precaches any attached full-screen ad. It then shows the
 * icon at once, or waits until the container becomes visible or the full-screen ad finishes
 * loading. A shown icon reads dismissal options from its line item and posts a timer on the
 * handler that either reveals a close button or closes the icon. Hiding the container pauses that
 * timer and showing it again resumes from the stored deadline. Full-screen callbacks reach the
 * delegate when shouldNotify holds, and dismissal, failure or destruction tear down the adapter
 * and start a new rotation.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.List;

public class DAPController extends BaseBannerController implements DAPDelegateListener, DAPFullScreenAdDelegate
{
    private static final String LOG_TAG = "DAPController";

    /**
     * Long.MAX_VALUE marks the icon as not visible; if endAdVisibleTime measures from it, the
     * elapsed time is hugely negative, so only a shown impression can trigger the appeared report.
     */
    private long mAppearedStartTime = Long.MAX_VALUE;
    /**
     * Returned by isCloseAllowed; cleared each time the dismissal timer is stopped and set again
     * when a USER_INITIATED timer fires.
     */
    private boolean mCloseAllowed = true;
    private BaseDAPFullScreenAd baseFullScreenAd;
    /**
     * Created once in the constructor so that removeCallbacks can find and cancel the same posted
     * instance.
     */
    private final Runnable mDismissDelayRunnable;
    private DAPDelegate mDAPDelegate;
    /**
     * Set when the icon is presented; dismissDAPIcon reports the time elapsed since then.
     */
    private long mDisplayStartTime;
    private String mSurfaceName;
    private DismissalOptions mDismissalOptions;

    // Keep track of the next scheduled dismissal
    private long mNextScheduledDismissalTimeInMs;
    /**
     * Set by reportImpression when a surface name exists; it forces the next appeared report
     * whatever the visible duration, and is cleared after that report.
     */
    private boolean mIsImpressionShow;
    /**
     * Stays null until a full-screen ad of a known subtype is built, and is passed to the delegate
     * as is, null included.
     */
    private Boolean isRewardedAd;
    private static final String DAP = "DAP";
    /**
     * These fields are per controller, so each controller keeps the offer text set by its own presentAd.
     */
    private String title;
    private String subTitle;

    public DAPController(Activity activity, BannerControllerParameters params) {
        super(activity, params);
        AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
        mDismissDelayRunnable = this::triggerDismissalEvent;
        mDismissalOptions = new DismissalOptions(null);
        mDisplayStartTime = 0;
        mNextScheduledDismissalTimeInMs = 0;
    }

    /**
     * Unlike stopDismissal, also drops the deadline, so a later resumeDismissal does nothing.
     */
    private void cancelDismissal() {
        stopDismissal();
        mNextScheduledDismissalTimeInMs = 0;
    }

    /**
     * Setting IDLE makes isReadyToShowIcon false, since it requires AD_READY, so no icon shows
     * until the rotation finishes a new load.
     */
    private void destroyAndRotate() {
        destroyCreativeAdapter();
        destroyFullScreenAdIfExists();
        stopRotation();
        updateLoadStateToIdleToPreventPresentAd();
        rotate();
    }

    private void destroyFullScreenAdIfExists() {
        if (baseFullScreenAd != null) {
            baseFullScreenAd.destroy();
            baseFullScreenAd = null;
        }
    }

    /**
     * No result or line item gives DismissalOptions(null); a dismissal-options content with no
     * payload gives an empty-string payload instead.
     */
    private DismissalOptions getDismissalOptions(final AdSlotResult queuedAdSlotResult) {
        if (queuedAdSlotResult == null || queuedAdSlotResult.ad == null) {
            return new DismissalOptions(null);
        }

        final AdContent adContent = getDismissalOptionsContents(queuedAdSlotResult.ad);
        String payload = "";
        if (adContent != null && adContent.getPayload() != null) {
            payload = adContent.getPayload();
        }

        return new DismissalOptions(payload);
    }

    /**
     * Returns the first DISMISSAL_OPTIONS content in list order, or null if there is none.
     */
    private AdContent getDismissalOptionsContents(LineItem lineItem) {
        AdContent dismissalOptionsContent = null;
        final List<AdContent> lineItemAdContents = lineItem.getAdContents();
        for (AdContent adContent: lineItemAdContents) {
            if (adContent.getContentClass() == AdContent.ContentClass.DISMISSAL_OPTIONS) {
                dismissalOptionsContent = adContent;
                break;
            }
        }

        if (dismissalOptionsContent == null) {
            return null;
        }

        return dismissalOptionsContent;
    }

    /**
     * Returns the first DAP_ASSET content in list order, or null when the line item has none.
     */
    private AdContent getFullScreenAdContents(LineItem lineItem) {
        AdContent fullScreenAdContent = null;
        final List<AdContent> lineItemAdContents = lineItem.getAdContents();
        for (AdContent adContent: lineItemAdContents) {
            if (adContent.getContentClass() == AdContent.ContentClass.DAP_ASSET) {
                fullScreenAdContent = adContent;
                break;
            }
        }

        if (fullScreenAdContent == null) {
            return null;
        }

        return fullScreenAdContent;
    }

    /**
     * The adapter is told NONE only if one exists, because setCloseAllowed skips a null adapter.
     */
    private void hideCloseButton() {
        // Do not allow the close icon
        mCloseAllowed = false;
        setCloseAllowed(DismissalOptions.CloseButtonPosition.NONE);
    }

    private boolean isDapWithFullScreenAdAvailable() {
        return baseFullScreenAd != null && baseFullScreenAd.isAvailable();
    }

    /**
     * True when no full-screen ad object exists and either the queued or the displayed line item
     * is a plain Dap creative.
     */
    private boolean isDapWithoutFullScreenAd() {
        boolean isQueuedAdResultCreativeTypeDap = mQueuedAdResult != null && mQueuedAdResult.ad != null && LineItem.AdCreativeType.Dap == mQueuedAdResult.ad.getAdCreativeType();
        boolean isDisplayAdResultCreativeTypeDap = mAdResult != null && mAdResult.ad != null && LineItem.AdCreativeType.Dap == mAdResult.ad.getAdCreativeType();
        return baseFullScreenAd == null && (isQueuedAdResultCreativeTypeDap || isDisplayAdResultCreativeTypeDap);
    }

    /**
     * A null adapter means no icon is on screen yet for the current load.
     */
    private boolean isFirstShowAfterFullscreenAdLoaded() {
        return mCreativeAdapter == null;
    }

    /**
     * Example: a DapWithFullscreenAd line item whose precache is still running gives false, so the
     * icon waits for onLoadedFullScreenAd.
     */
    private boolean isReadyToShowIcon() {
        return mLoadState == BaseBannerController.Banner.LoadState.AD_READY && (isDapWithoutFullScreenAd() || isDapWithFullScreenAdAvailable());
    }

    /**
     * Any previous full-screen ad is destroyed first; only DapWithFullscreenAd items with a
     * DAP_ASSET content and a recognised subtype build a new one, and every other case leaves it
     * null.
     */
    private void loadFullScreenAdIfExists() {
        destroyFullScreenAdIfExists();
        if (mQueuedAdResult == null
                || mQueuedAdResult.ad == null
                || mQueuedAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.DapWithFullscreenAd) {
            return;
        }

        final AdContent fullScreenAdContent = getFullScreenAdContents(mQueuedAdResult.ad);
        if (fullScreenAdContent == null) {
            return;
        }

        final LineItem.AdSlotType lineItemFullScreenAdType = LineItem.AdSlotType.getByKey(fullScreenAdContent.getSubType());
        if (lineItemFullScreenAdType != null) {
            switch (lineItemFullScreenAdType) {
                case Rewarded:
                    isRewardedAd = true;
                    // This controller is passed as the full-screen delegate, so the
                    // on...FullScreenAd callbacks below receive its events.
                    baseFullScreenAd = new DAPRewardedAd((Activity) getActivityContext(), fullScreenAdContent.getPayload(), this);
                    baseFullScreenAd.precache();
                    break;
                case Interstitial:
                    isRewardedAd = false;
                    baseFullScreenAd = new DAPInterstitialAd((Activity) getActivityContext(), fullScreenAdContent.getPayload(), this);
                    baseFullScreenAd.precache();
                    break;
            }
        }
    }

    /**
     * The attempt is reported before super.presentAd because reportAttemptDAP reads the queued
     * result and queued adapter.
     */
    private void presentDAPIcon() {
        reportAttemptDAP();
        super.presentAd();
        mDisplayStartTime = System.currentTimeMillis();

        // Dismissal options come from the displayed result, so each presented icon replaces the
        // previous options.
        mDismissalOptions = getDismissalOptions(mAdResult);
        if (mDismissalOptions.shouldScheduleDismissal()) {
            scheduleDismissal();
        }
    }

    /**
     * Example: a 5 s timer scheduled at 10000 has deadline 15000; hidden at 12000 and visible at
     * 13000, it is reposted for 2000 ms, and a deadline already past gives 0, which fires at once.
     */
    private void resumeDismissal() {
        if (mNextScheduledDismissalTimeInMs <= 0) {
            return;
        }

        // Removes any posted runnable first so the timer is never queued twice; this also hides
        // the close button until the timer fires again.
        stopDismissal();

        long remainingTimeInMs = Math.max(0, mNextScheduledDismissalTimeInMs - System.currentTimeMillis());

        if (remainingTimeInMs > 0) {
            final String logMessage = String.format("Resume %s dismissal for %dms", mDismissalOptions.getDismissalType(), remainingTimeInMs);
            AdLog.i(LOG_TAG, logMessage);
        }

        Handler handler = getHandler();
        handler.postDelayed(mDismissDelayRunnable, remainingTimeInMs);
    }

    /**
     * Example: a 5 second delay at time 1000 stores deadline 6000 and posts the runnable for 5000
     * ms.
     */
    private void scheduleDismissal() {
        int dismissalDelayInSeconds = mDismissalOptions.getTimeDelayInSeconds();

        cancelDismissal();
        // The 1000L literal makes the multiplication use long arithmetic, so large second counts
        // cannot overflow int.
        final long delayInMilliSeconds = dismissalDelayInSeconds * 1000L;

        mNextScheduledDismissalTimeInMs = System.currentTimeMillis() + delayInMilliSeconds;

        final String logMessage = String.format("Scheduling %s dismissal in %ds", mDismissalOptions.getDismissalType(), dismissalDelayInSeconds);
        AdLog.i(LOG_TAG, logMessage);

        Handler handler = getHandler();
        handler.postDelayed(mDismissDelayRunnable, delayInMilliSeconds);
    }

    /**
     * Notify when no full-screen ad exists, or when it has no non-DAP delegate and its surface
     * name is empty or equal to this controller's.
     */
    private boolean shouldNotify() {
        return (baseFullScreenAd == null) || (!baseFullScreenAd.hasNonDapDelegate() && surfaceNameMatches());
    }

    private void showCloseButton(DismissalOptions.CloseButtonPosition closeButtonPosition) {
        // Allow the close icon
        mCloseAllowed = true;
        // Set the close position
        setCloseAllowed(closeButtonPosition);
    }

    /**
     * Pauses without forgetting the deadline; used when the container hides.
     */
    private void stopDismissal() {
        hideCloseButton();
        Handler handler = getHandler();
        handler.removeCallbacks(mDismissDelayRunnable);
    }

    /**
     * An empty or missing surface name on the full-screen ad matches any controller.
     */
    private boolean surfaceNameMatches() {
        return baseFullScreenAd == null || TextUtils.isEmpty(baseFullScreenAd.getSurfaceName()) ||
                baseFullScreenAd.getSurfaceName().equals(mSurfaceName);
    }

    /**
     * USER_INITIATED reveals the close button at its configured position, AUTO_CLOSE closes the
     * icon, and any other type does nothing.
     */
    private void triggerDismissalEvent() {
        switch (mDismissalOptions.getDismissalType()) {
            case USER_INITIATED:
                showCloseButton(mDismissalOptions.getCloseButtonPosition());
                break;
            case AUTO_CLOSE:
                dismissDAPIcon();
            default:
                break;
        }
    }

    /**
     * presentAd and onLoadedFullScreenAd both present the icon only in READY_TO_ROTATE.
     */
    private void updateDisplayStateToReadyToRotateToPresentIcon() {
        mDisplayState = BaseBannerController.Banner.DisplayState.READY_TO_ROTATE;
    }

    private void updateLoadStateToIdleToPreventPresentAd() {
        mLoadState = BaseBannerController.Banner.LoadState.IDLE;
    }

    /**
     * Called from presentAd with the queued adapter's content, which makes the offer text readable
     * through getTitle and getSubTitle.
     */
    private void updateWithAdContent(AdContent adContent) {
        title = adContent.getOfferText();
        subTitle = adContent.getOfferSubText();
    }

    /**
     * Without an adapter nothing is on screen, so no visible time starts.
     */
    @Override
    protected void beginAdVisibleTime() {
        if (mCreativeAdapter == null) {
            return;
        }

        boolean isFirstTimePresentingAd = mNextScheduledRotationTimeInMs == 0;
        boolean hasRotationTimeArrivedAndCurrentDisplayStateIsReadyToRotate = mNextScheduledRotationTimeInMs < System.currentTimeMillis() && mDisplayState == BaseBannerController.Banner.DisplayState.READY_TO_ROTATE;
        // The timer starts on first presentation, or unless a rotation is overdue in
        // READY_TO_ROTATE; example: rotation due at 20000, now 25000, READY_TO_ROTATE leaves the
        // start time unchanged.
        if (isFirstTimePresentingAd || !hasRotationTimeArrivedAndCurrentDisplayStateIsReadyToRotate) {
            // start the visible time
            mAppearedStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void destroy() {
        // The full-screen ad is torn down before the base controller releases everything else.
        destroyFullScreenAdIfExists();

        super.destroy();
    }

    @Override
    protected void destroyCreativeAdapter() {
        // Both steps run before the base destroys the adapter, because endAdVisibleTime returns
        // early once mCreativeAdapter is null.
        cancelDismissal();
        endAdVisibleTime();

        super.destroyCreativeAdapter();
    }

    @Override
    public String determineAdUnitFormat(CreativeAdapter adapter) {
        return DAPController.DAP;
    }

    /**
     * Reports the dismissal with its on-screen duration, hides and destroys the adapter, closes
     * the container, then tells the delegate.
     */
    public void dismissDAPIcon() {
        AdLog.i(LOG_TAG, "Dismiss DAP Icon");

        if (mAdResult != null && mAdResult.ad != null) {
            final long duration = System.currentTimeMillis() - mDisplayStartTime;
            getReportService().reportDismissedAd(mAdResult.ad, duration, mDismissalOptions.getDismissalType());
        }
        else {
            AdLog.i(LOG_TAG, "Failed to reportDismissedAd: mAdResult or mAdResult.ad is null");
        }

        if (mCreativeAdapter != null) {
            mCreativeAdapter.onAdHidden();
        }

        destroyCreativeAdapter();
        mAdContainer.closeAd();
        notifyDelegateDismissAd();
    }

    @Override
    protected void endAdVisibleTime() {
        // No adapter means no visible period to report.
        if (mCreativeAdapter == null)
            return;

        long timeAppeared = System.currentTimeMillis() - mAppearedStartTime;
        // Example: a 1000 ms threshold reports an icon visible for 1500 ms; one visible for 400 ms
        // is reported only if an impression was shown.
        if (mAdResult != null && mAdResult.ad != null && (mIsImpressionShow || timeAppeared >= MeldelixAdsManager.getDapReportingAppearedDurationMs())) {
            getReportService().reportAppearedAd(mAdResult.ad, timeAppeared, MeldelixAdsManager.isDapReportingForceReportEnabled());
            mIsImpressionShow = false;
        }

        mAppearedStartTime = Long.MAX_VALUE; // reset until the ad becomes visible again
    }

    @Override
    protected LineItem.AdCreativeType getAdCreativeType(LineItem lineItem) {
        // Takes the creative type from the line item's subtype; null in gives null out.
        if (lineItem != null) {
            return lineItem.getSubTypeAdCreativeType();
        }

        return null;
    }

    public BaseDAPFullScreenAd getBaseFullScreenAd() {
        return baseFullScreenAd;
    }

    @Override
    public int getDefaultRotationInterval() {
        return getConfiguration().getDefaultDapRotationInterval();
    }

    /**
     * Null when no full-screen ad is attached.
     */
    public LoadedAdDetails getFullScreenLoadedAdDetails() {
        if (baseFullScreenAd != null) {
            return baseFullScreenAd.getLoadedAdDetails();
        }

        return null;
    }

    @Override
    protected float getOpacityForAd(LineItem lineItem) {
        // Dynamic placements always use zero opacity, whatever the line item.
        return 0f;
    }

    @Override
    protected ImageCreativeAdapter.PlacementType getPlacementType() {
        return ImageCreativeAdapter.PlacementType.DynamicAdPlacement;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getSurfaceName() {
        return mSurfaceName;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public float getVolumeForExpandedBannerAd() {
        // Full volume (1) when no delegate is set; both volume getters ask the same delegate
        // method.
        if (mDAPDelegate != null) {
            return mDAPDelegate.getVolumeForExpandedDAPAd(this);
        }

        return 1;
    }

    @Override
    public float getVolumeForExpandedDAPAd() {
        if (mDAPDelegate != null) {
            return mDAPDelegate.getVolumeForExpandedDAPAd(this);
        }

        return 1;
    }

    @Override
    public boolean isAdaptiveRotateEnabled() {
        return false;
    }

    @Override
    public boolean isBannerHiddenLoadEnabled() {
        // Fixed placement flags: hidden load on, side load and adaptive rotate off.
        return true;
    }

    @Override
    public boolean isBannerSideLoadEnabled() {
        return false;
    }

    @Override
    public boolean isCloseAllowed() {
        return mCloseAllowed;
    }

    @Override
    protected void loadAd() {
        // The current icon and full-screen ad are released before a new request, and the surface
        // name is added as targeting only when non-empty.
        destroyCreativeAdapter();
        destroyFullScreenAdIfExists();
        if (!TextUtils.isEmpty(mSurfaceName)) {
            addTargetingParameter("user.surface_name", new AdTargetingValue(mSurfaceName));
        }

        super.loadAd();
    }

    @Override
    protected void notifyDelegateClickedAd() {
        if (mDAPDelegate != null) {
            mDAPDelegate.onClickedDAPIcon(this);
        }
    }

    @Override
    protected void notifyDelegateCollapsedAd() {}

    protected void notifyDelegateDismissAd() {
        if (mDAPDelegate != null) {
            mDAPDelegate.onDismissedDAPIcon(this);
        }
    }

    @Override
    protected void notifyDelegateDisplayedAd() {
        if (mDAPDelegate != null) {
            mDAPDelegate.onDisplayedDAPIcon(this);
        }
    }

    @Override
    protected void notifyDelegateExpandedAd() {}

    @Override
    protected void notifyDelegateFailedAd(AdLifeCycleCallbackDetails adLifeCycleCallbackDetails) {
        if (mDAPDelegate != null) {
            mDAPDelegate.onFailedDAPIcon(this);
        }
    }

    @Override
    protected void notifyDelegateFailedMemoryThreshold(String stage) {
        if (mDAPDelegate != null) {
            mDAPDelegate.onFailedMemoryThreshold(stage, getAdSlotName());
        }
    }

    @Override
    protected void notifyDelegateLoadedAd(AdLifeCycleCallbackDetails adLifeCycleCallbackDetails) {
        if (mDAPDelegate != null) {
            mDAPDelegate.onLoadedDAPIcon(this);
        }
    }

    @Override
    public void onAdContainerHidden(AdContainer adContainer) {
        // Pauses the dismissal timer only while an icon is displayed; the kept deadline lets a
        // later visibility resume it.
        if (mDisplayState == BaseBannerController.Banner.DisplayState.DISPLAYED_AD) {
            stopDismissal();
        }

        super.onAdContainerHidden(adContainer);
    }

    @Override
    public void onAdContainerVisible(AdContainer adContainer) {
        // An icon already marked as displayed needs no further work.
        if (mDisplayState == BaseBannerController.Banner.DisplayState.DISPLAYED_AD) {
            return;
        }

        // First visibility after a load with no adapter yet presents the icon directly and skips
        // the base visibility handling.
        if (isReadyToShowIcon() && isFirstShowAfterFullscreenAdLoaded()) {
            updateDisplayStateToReadyToRotateToPresentIcon();
            presentDAPIcon();
            return;
        }

        super.onAdContainerVisible(adContainer);

        // After the base handling, visible time and the dismissal timer restart only for a plain
        // Dap or an available full-screen ad.
        if (isDapWithoutFullScreenAd() || isDapWithFullScreenAdAvailable()) {
            beginAdVisibleTime();
            mDisplayState = BaseBannerController.Banner.DisplayState.DISPLAYED_AD;

            if (mDismissalOptions.shouldScheduleDismissal()) {
                resumeDismissal();
            }
        }
    }

    @Override
    public void onClickedFullScreenAd() {
        if (mDAPDelegate != null && shouldNotify()) {
            mDAPDelegate.onClickedFullScreenAd(this);
        }
    }

    @Override
    public void onDestroyFullScreenAd() {
        destroyAndRotate();
    }

    /**
     * The adapter is destroyed first; shouldNotify runs before the full-screen ad is released,
     * because once it is null shouldNotify is always true.
     */
    @Override
    public void onDismissedFullScreenAd(boolean creditGranted) {
        destroyCreativeAdapter();

        if (mDAPDelegate != null && shouldNotify()) {
            mDAPDelegate.onDismissedFullScreenAd(this, creditGranted);
        }

        destroyFullScreenAdIfExists();

        // A load already in progress is left to finish; otherwise rotation restarts from IDLE.
        if (mLoadState != BaseBannerController.Banner.LoadState.LOADING_AD) {
            stopRotation();
            updateLoadStateToIdleToPreventPresentAd();
            rotate();
        }
    }

    @Override
    public void onDisplayedFullScreenAd() {
        if (mDAPDelegate != null && shouldNotify()) {
            mDAPDelegate.onDisplayedFullScreenAd(this);
        }
    }

    @Override
    public void onFailedMemoryThresholdFullScreenAd(String stage, String adSlotName) {
        if (mDAPDelegate != null && shouldNotify()) {
            mDAPDelegate.onFailedMemoryThreshold(stage, adSlotName);
        }
    }

    @Override
    public void onFailedToDisplayFullScreenAd() {
        // Unlike dismissal, a failed display tears down without starting a new rotation.
        destroyCreativeAdapter();

        if (mDAPDelegate != null && shouldNotify()) {
            mDAPDelegate.onFailedToDisplayFullScreenAd(this);
        }

        destroyFullScreenAdIfExists();
    }

    @Override
    public void onFailedToLoadFullScreenAd() {
        // The delegate is told without the shouldNotify check, then state drops to IDLE and
        // rotation restarts through startRotation rather than rotate.
        if (mDAPDelegate != null) {
            mDAPDelegate.onFailedToLoadFullScreenAd(this);
        }

        destroyCreativeAdapter();
        destroyFullScreenAdIfExists();
        updateLoadStateToIdleToPreventPresentAd();
        startRotation();
    }

    @Override
    public void onLoadedFullScreenAd() {
        // Presents an icon that was waiting for this load: ready to rotate, with the ad loaded.
        if (mDisplayState == BaseBannerController.Banner.DisplayState.READY_TO_ROTATE && mLoadState == BaseBannerController.Banner.LoadState.AD_READY) {
            presentDAPIcon();
        }

        if (mDAPDelegate != null) {
            // isRewardedAd may still be null if no known subtype was seen.
            mDAPDelegate.onLoadedFullScreenAd(this,isRewardedAd);
        }
    }

    @Override
    public boolean openFullscreenAd() {
        boolean dapOpened = false;
        // Returns true whenever a full-screen ad object exists; availability is not checked here.
        if (baseFullScreenAd != null) {
            baseFullScreenAd.show((Activity) getActivityContext(), mSurfaceName);
            dapOpened = true;
        }

        return dapOpened;
    }

    public void precache() {
        // Starts a rotation only when the precache flag is off.
        if (!mIsPrecache) {
            rotate();
        }
    }

    @Override
    protected void presentAd() {
        // Offer text is taken from the queued adapter before the full-screen ad is loaded; a
        // missing adapter or content keeps the previous text.
        if (mQueuedCreativeAdapter !=null )
        {
            if (mQueuedCreativeAdapter.getAdContent()!=null)
                updateWithAdContent(mQueuedCreativeAdapter.getAdContent());
        }
        loadFullScreenAdIfExists();

        if (isReadyToShowIcon() && mDisplayState == BaseBannerController.Banner.DisplayState.READY_TO_ROTATE) {
            presentDAPIcon();
        } else {
            // Otherwise the queued result becomes the current one, so later visibility or
            // full-screen load events can present the icon.
            mAdResult = mQueuedAdResult;
        }
    }

    protected void reportAttemptDAP() {
        // Load time since mLoadStartTime; the network fields stay empty strings when there is no
        // queued adapter, and nothing is reported without a queued result.
        final long loadDuration = System.currentTimeMillis() - mLoadStartTime;
        if (mQueuedAdResult != null) {
            String networkType = "";
            String networkLineItemId = "";
            String networkLineItemName = "";
            String creativeId = "";

            if (mQueuedCreativeAdapter != null) {
                networkType = mQueuedCreativeAdapter.getNetworkType();
                networkLineItemId = mQueuedCreativeAdapter.getNetworkLineItemId();
                networkLineItemName = mQueuedCreativeAdapter.getNetworkLineItemName();
                creativeId = mQueuedCreativeAdapter.getCreativeId();
            }

            getReportService().reportAttemptDAP(mQueuedAdResult.ad, mSurfaceName, networkLineItemId, networkLineItemName, networkType, creativeId, loadDuration);
        }
    }

    @Override
    protected void reportFailedAd(AdEvent.FailedAdCause failedAdCause, String failedAdReason) {
        // Adds this controller's surface name to every failure report.
        reportFailedAd(failedAdCause, failedAdReason, mSurfaceName);
    }

    @Override
    protected void reportImpression() {
        super.reportImpression();
        // The surfaced impression is sent only with a surface name; setting mIsImpressionShow
        // forces the next appeared report.
        if (!TextUtils.isEmpty(mSurfaceName)) {
            // A missing adapter is reported as "networkType_missing".
            String mediationNetwork = (mCreativeAdapter != null) ? mCreativeAdapter.getNetworkType() : "networkType_missing";
            getReportService().reportImpressionSurfaced(mAdResult.ad, mediationNetwork, mSurfaceName, 0);
            mIsImpressionShow = true;
        } else {
            AdLog.w(LOG_TAG, "Empty surfaceName passed. You should be passing a non-empty surfaceName.");
        }
    }

    public IncentivizedReward reward() {
        // Null when no full-screen ad is attached.
        if (baseFullScreenAd != null) {
            return baseFullScreenAd.reward();
        }

        return null;
    }

    @Override
    public void setCloseAllowed(DismissalOptions.CloseButtonPosition closeButtonPosition) {
        // Without an adapter the new close position is dropped, while mCloseAllowed keeps its
        // value.
        if (mCreativeAdapter != null)
            mCreativeAdapter.onCloseAllowedChanged(closeButtonPosition);
    }

    @Override
    public void setDelegate(DAPDelegate delegate) {
        this.mDAPDelegate = delegate;
    }

    /**
     * Read by the next loadAd targeting, by the reports, by shouldNotify matching and by
     * openFullscreenAd.
     */
    public void setSurfaceName(String surfaceName) {
        this.mSurfaceName = surfaceName;
    }
}
