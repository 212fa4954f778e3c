/*
 * Loads and shows rewarded full-screen ads on top of the interstitial controller, with one
 * instance per slot name shared through the base registry. The base controller drives the
 * lifecycle and calls the notify methods here, which pass each event first to plain delegates and
 * then to extended delegates; the extended ones also get callback details. When a third-party ad
 * loads or a reserve bid is promoted, its revenue is checked and a high-value-ad state is stored
 * and announced to delegates. `reset` puts that state back to DISABLED. The did* methods report
 * prompt and surface events for the current ad result.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class loads and displays rewarded full screen ads
 */
public class RewardedController extends InterstitialController implements RewardedAd, SelectAdsListener {
    private static final String LOG_TAG = RewardedController.class.getSimpleName();

    // HVA
    private HighValueAd.HighValueAdState mHighValueAdState = HighValueAd.HighValueAdState.DISABLED;

    // reward ad related delegates
    private Set<RewardedAdDelegate> mAdDelegates = new HashSet<>();
    /**
     * Two separate sets, so adding the same delegate twice registers it once. An object placed in
     * both sets gets both the plain and the extended form of each event.
     */
    private Set<ExtendedRewardedAdDelegate> mExtendedDelegates = new HashSet<>();

    /**
     * Private, so instances come only from createInstance, which registers each new one under its
     * slot name.
     */
    private RewardedController(Context ctx, RewardedControllerParameters parameters) {
        super(ctx, parameters);
    }

    /**
     * Iterates a copy of the set, so a delegate may call addDelegate or removeDelegate inside its
     * callback without a ConcurrentModificationException on mAdDelegates. A delegate added during
     * a notification is first called on the next event.
     */
    private Iterator<RewardedAdDelegate> createAdDelegatesIterator() {
        Set<RewardedAdDelegate> delegates = new HashSet<>();
        delegates.addAll(mAdDelegates);
        return delegates.iterator();
    }

    private Iterator<ExtendedRewardedAdDelegate> createExtendedAdDelegatesIterator() {
        Set<ExtendedRewardedAdDelegate> delegates = new HashSet<>();
        delegates.addAll(mExtendedDelegates);
        return delegates.iterator();
    }

    /**
     * Reuses the controller already registered for the slot name, or makes and registers a new
     * one. The cast assumes anything registered under that slot is a RewardedController. If
     * another controller type is registered there, it throws ClassCastException.
     */
    public static RewardedController createInstance(Context ctx,
                                                    RewardedControllerParameters parameters) {
        RewardedController controller = (RewardedController) InterstitialController
                .getFullScreenAd(parameters.mSlotName);
        if (controller == null) {
            controller = new RewardedController(ctx, parameters);

            // keep track of the interstitial instances
            InterstitialController.addInterstitialController(parameters.mSlotName, controller);
        }
        // Runs on both paths, so each call counts one more surfacing point, even when an existing
        // instance is returned.
        InterstitialController.incrementActiveNumOfSurfacingPoints(controller);
        return controller;
    }

    /**
     * Called only from refreshHighValueAdState, after the new state is stored, so
     * getHighValueAdState and isHighValueAd already return the new value inside the callbacks.
     */
    private void notifyDelegatesHighValueAdEvaluated() {
        if (mAdDelegates != null && !mAdDelegates.isEmpty()) {
            Iterator<RewardedAdDelegate> it = createAdDelegatesIterator();
            while (it.hasNext()) {
                RewardedAdDelegate delegate = it.next();
                delegate.onHighValueAdEvaluated(this);
            }
        }

        if (mExtendedDelegates != null && !mExtendedDelegates.isEmpty()) {
            Iterator<ExtendedRewardedAdDelegate> it = createExtendedAdDelegatesIterator();
            while (it.hasNext()) {
                ExtendedRewardedAdDelegate delegate = it.next();
                delegate.onHighValueAdEvaluated(this);
            }
        }
    }

    @Override
    public void addDelegate(RewardedAdDelegate delegate) {
        mAdDelegates.add(delegate);
    }

    @Override
    public void addExtendedDelegate(ExtendedRewardedAdDelegate delegate) {
        mExtendedDelegates.add(delegate);
    }

    @Override
    protected boolean canRetryLoadForConfiguration(AdConfiguration configuration) {
        // The retry decision comes from a configuration flag specific to rewarded loads, not from
        // the interstitial rule.
        return configuration.shouldRetryRewardedLoad();
    }

    @Override
    CreativeAdapter createCreativeAdapter(LineItem lineItem) {
        CreativeAdapter creativeAdapter = null;
        switch (lineItem.getAdCreativeType()) {
            case Video:
                creativeAdapter = new VideoCreativeAdapter(lineItem, this, getReportService());
                break;
            case Image:
                creativeAdapter =
                        new ImageCreativeAdapter(lineItem, ImageCreativeAdapter.PlacementType.Interstitial, this,
                                getReportService());
                break;
            case Rich:
                // With internal feature access, the internal MRAID adapter is built with null as
                // its fourth argument. Otherwise the plain one takes null as its fifth, with the
                // report service and null in swapped positions.
                creativeAdapter = lineItem.hasInternalFeaturesAccess() ?
                        new MRAIDInternalCreativeAdapter(lineItem, MRAIDWebView.PlacementType.Interstitial, this,
                                null, getReportService(), getConfiguration()) :
                        new MRAIDCreativeAdapter(lineItem, MRAIDWebView.PlacementType.Interstitial, this,
                                getReportService(), null, getConfiguration());

                break;
            case ThirdParty:
                creativeAdapter = thirdPartyCreativeHandler(lineItem, CreativeAdapterType.CreativeRewardedAdapter);
                break;
            case MediationDebugger:
                creativeAdapter = new MediationDebuggerCreativeAdapter(lineItem, this, getReportService());
                break;
            default:
                AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + lineItem.getAdCreativeType() +
                        ", " + lineItem.getProviderId() + "]");
                break;
        }

        return creativeAdapter;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (!mDestroyDeferred) {
            mAdDelegates = new HashSet<>();
            mExtendedDelegates = new HashSet<>();
        }
    }

    @Override
    void destroyInternal() {
        super.destroyInternal();
        if (!mDestroyDeferred) {
            mAdDelegates = new HashSet<>();
            mExtendedDelegates = new HashSet<>();
        }
    }

    @Override
    public void didNotOfferAd() {
        // nothing to report once an ad has been displayed
        if (getDisplayState() == BaseInterstitialController.Interstitial.DisplayState.DISPLAYED_AD) {
            return;
        }

        // Computed before the null check, while mAdResult may still be null. The id is used only
        // in the two branches where a result exists.
        String impressionId = getImpressionId(mAdResult, getRequestId());
        if (mAdResult == null) {
            getReportService()
                    .reportUnavailable(getAdSlotName(), null, null, AdEvent.FailedAdCause.NoAd);
        } else {
            if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
                getReportService()
                        .reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult),
                                mLastProviderError);
            } else {
                getReportService()
                        .reportUnavailable(getAdSlotName(), impressionId, mAdResult,
                                AdEvent.FailedAdCause.LoadFailed);
            }
        }
    }

    @Override
    public void didPrompt() {
        // The overloads without arguments pass a null surface point. The log then shows 'null',
        // and the report receives null.
        didPrompt(null);
    }

    @Override
    public void didPrompt(String surfacePoint) {
        AdLog.d(LOG_TAG, String.format("didPrompt at '%s'", surfacePoint));
        if (mAdResult != null) {
            // Nothing is reported when no ad result is held. The same guard applies to
            // prompt-accept, surface and surface-click.
            getReportService().reportPrompted(mAdResult.ad, surfacePoint);
        }
    }

    @Override
    public void didPromptAccept() {
        didPromptAccept(null);
    }

    @Override
    public void didPromptAccept(String surfacePoint) {
        AdLog.d(LOG_TAG, String.format("didPromptAccept at '%s'", surfacePoint));
        if (mAdResult != null) {
            getReportService().reportPromptAccept(mAdResult.ad, surfacePoint);
        }
    }

    @Override
    public void didSurface() {
        didSurface(null);
    }

    @Override
    public void didSurface(String surfacePoint) {
        AdLog.d(LOG_TAG, String.format("didSurface at '%s'", surfacePoint));
        if (mAdResult != null) {
            getReportService().reportSurfaced(mAdResult.ad, surfacePoint);
        }
    }

    @Override
    public void didSurfaceClick() {
        didSurfaceClick(null);
    }

    @Override
    public void didSurfaceClick(String surfacePoint) {
        AdLog.d(LOG_TAG, String.format("didSurfaceClick at '%s'", surfacePoint));
        if (mAdResult != null) {
            getReportService().reportSurfaceClick(mAdResult.ad, surfacePoint);
        }
    }

    @Override
    public HighValueAd.HighValueAdState getHighValueAdState() {
        return mHighValueAdState;
    }

    @Override
    public boolean isHighValueAd() {
        // True only for HIGH_VALUE. DISABLED and any other state count as not high value.
        return mHighValueAdState == HighValueAd.HighValueAdState.HIGH_VALUE;
    }


    @Override
    void notifyDelegatesDismissedAd() {
        // Loaded-ad details are refreshed before any delegate is called. The displayed and loaded
        // notifications do the same.
        setLoadedAdDetails();

        AdLog.d(LOG_TAG, "notifyDelegatesDismissedAd");
        // Plain delegates are always notified before extended ones. The isEmpty check below only
        // skips the extended log line and copy.
        Iterator<RewardedAdDelegate> it = createAdDelegatesIterator();
        while (it.hasNext()) {
            RewardedAdDelegate delegate = it.next();
            delegate.onDismissedAd(this);
        }

        if (!mExtendedDelegates.isEmpty()) {
            AdLog.d(LOG_TAG, "notifyExtendedDelegatesDismissedAd");
            Iterator<ExtendedRewardedAdDelegate> extendedIt = createExtendedAdDelegatesIterator();
            while (extendedIt.hasNext()) {
                ExtendedRewardedAdDelegate delegate = extendedIt.next();
                delegate.onDismissedAd(this);
            }
        }
    }

    @Override
    void notifyDelegatesDisplayedAd() {
        setLoadedAdDetails();

        AdLog.d(LOG_TAG, "notifyDelegatesDisplayedAd");
        Iterator<RewardedAdDelegate> it = createAdDelegatesIterator();
        while (it.hasNext()) {
            RewardedAdDelegate delegate = it.next();
            delegate.onDisplayedAd(this);
        }

        if (!mExtendedDelegates.isEmpty()) {
            AdLog.d(LOG_TAG, "notifyExtendedDelegatesDisplayedAd");
            Iterator<ExtendedRewardedAdDelegate> extendedIt = createExtendedAdDelegatesIterator();
            while (extendedIt.hasNext()) {
                ExtendedRewardedAdDelegate delegate = extendedIt.next();
                delegate.onDisplayedAd(this);
            }
        }
    }

    @Override
    void notifyDelegatesFailedMemoryThreshold(String stage) {
        AdLog.d(LOG_TAG, "notifyDelegatesFailedMemoryThreshold");
        Iterator<RewardedAdDelegate> it = createAdDelegatesIterator();
        while (it.hasNext()) {
            RewardedAdDelegate delegate = it.next();
            // No controller reference is passed. Delegates get the stage, the slot name and the
            // surface name, which may be null if never set.
            delegate.onFailedMemoryThreshold(stage, getAdSlotName(), mSurfaceName);
        }

        if (!mExtendedDelegates.isEmpty()) {
            AdLog.d(LOG_TAG, "notifyExtendedDelegatesFailedMemoryThreshold");
            Iterator<ExtendedRewardedAdDelegate> extendedIt = createExtendedAdDelegatesIterator();
            while (extendedIt.hasNext()) {
                ExtendedRewardedAdDelegate delegate = extendedIt.next();
                delegate.onFailedMemoryThreshold(stage, getAdSlotName(), mSurfaceName);
            }
        }
    }

    @Override
    void notifyDelegatesFailedToDisplayAd(boolean continueLoading,
                                          AdLifeCycleCallbackDetails adLifeCycleCallbackDetails) {
        AdLog.d(LOG_TAG, "notifyDelegatesFailedToDisplayAd");
        Iterator<RewardedAdDelegate> it = createAdDelegatesIterator();
        while (it.hasNext()) {
            RewardedAdDelegate delegate = it.next();
            // Plain delegates get only the controller. The lifecycle details go to extended
            // delegates alone.
            delegate.onFailedToDisplayAd(this);
        }

        if (!mExtendedDelegates.isEmpty()) {
            AdLog.d(LOG_TAG, "notifyExtendedDelegatesFailedToDisplayAd");
            Iterator<ExtendedRewardedAdDelegate> extendedIt = createExtendedAdDelegatesIterator();
            while (extendedIt.hasNext()) {
                ExtendedRewardedAdDelegate delegate = extendedIt.next();
                delegate.onFailedToDisplayAd(this, adLifeCycleCallbackDetails);
            }
        }
    }

    @Override
    void notifyDelegatesFailedToLoadAd(AdLifeCycleCallbackDetails adLifeCycleCallbackDetails) {
        AdLog.d(LOG_TAG, "notifyDelegatesFailedToLoadAd");
        Iterator<RewardedAdDelegate> it = createAdDelegatesIterator();
        while (it.hasNext()) {
            RewardedAdDelegate delegate = it.next();
            // Plain delegates get only the slot name, not the controller, so they cannot query
            // this instance from the callback.
            delegate.onFailedToLoadAd(getAdSlotName());
        }

        if (!mExtendedDelegates.isEmpty()) {
            AdLog.d(LOG_TAG, "notifyExtendedDelegatesFailedToLoadAd");
            Iterator<ExtendedRewardedAdDelegate> extendedIt = createExtendedAdDelegatesIterator();
            while (extendedIt.hasNext()) {
                ExtendedRewardedAdDelegate delegate = extendedIt.next();
                delegate.onFailedToLoadAd(getAdSlotName(), adLifeCycleCallbackDetails);
            }
        }
    }

    @Override
    void notifyDelegatesLoadedAd(AdLifeCycleCallbackDetails adLifeCycleCallbackDetails) {
        AdLog.d(LOG_TAG, "notifyDelegatesLoadedAd");
        setLoadedAdDetails();
        Iterator<RewardedAdDelegate> it = createAdDelegatesIterator();
        while (it.hasNext()) {
            RewardedAdDelegate delegate = it.next();
            delegate.onLoadedAd(this);
        }

        if (!mExtendedDelegates.isEmpty()) {
            AdLog.d(LOG_TAG, "notifyExtendedDelegatesLoadedAd");
            Iterator<ExtendedRewardedAdDelegate> extendedIt = createExtendedAdDelegatesIterator();
            while (extendedIt.hasNext()) {
                ExtendedRewardedAdDelegate delegate = extendedIt.next();
                delegate.onLoadedAd(this, adLifeCycleCallbackDetails);
            }
        }
    }

    @Override
    void notifyDelegatesLoadedAdInternal() {
        AdLog.d(LOG_TAG, "notifyDelegatesLoadedAdInternal");
        // Uses the internal details setter, not setLoadedAdDetails. Extended delegates get the
        // same call with no extra details.
        setInternalLoadedAdDetails();
        Iterator<RewardedAdDelegate> it = createAdDelegatesIterator();
        while (it.hasNext()) {
            RewardedAdDelegate delegate = it.next();
            delegate.onLoadedAdInternal(this);
        }

        if (!mExtendedDelegates.isEmpty()) {
            AdLog.d(LOG_TAG, "notifyExtendedDelegatesLoadedAdInternal");
            Iterator<ExtendedRewardedAdDelegate> extendedIt = createExtendedAdDelegatesIterator();
            while (extendedIt.hasNext()) {
                ExtendedRewardedAdDelegate delegate = extendedIt.next();
                delegate.onLoadedAdInternal(this);
            }
        }
    }

    @Override
    public String offerImageUrl() {
        if (mAdResult == null) {
            return null;
        }
        LineItem lineItem = mAdResult.ad;

        if (lineItem != null && isAvailable()) {
            List<AdContent> content = lineItem.getAdContents();
            for (AdContent c : content) {
                if (c != null) {
                    AdContent.ContentClass contentClass = c.getContentClass();
                    if (contentClass == AdContent.ContentClass.BRANDED_ASSET) {
                        String payload = c.getPayload();
                        if (!TextUtils.isEmpty(payload)) {
                            return payload;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onClickedAd(CreativeAdapter creativeAdapter) {
        AdLog.d(LOG_TAG, "onClickedAd");
        Iterator<RewardedAdDelegate> it = createAdDelegatesIterator();
        while (it.hasNext()) {
            RewardedAdDelegate delegate = it.next();
            delegate.onClickedAd(this);
        }

        if (!mExtendedDelegates.isEmpty()) {
            AdLog.d(LOG_TAG, "notifyExtendedDelegatesClickedAd");
            Iterator<ExtendedRewardedAdDelegate> extendedIt = createExtendedAdDelegatesIterator();
            while (extendedIt.hasNext()) {
                ExtendedRewardedAdDelegate delegate = extendedIt.next();
                delegate.onClickedAd(this);
            }
        }
    }

    @Override
    public void onLoadedAd(CreativeAdapter creativeAdapter,
                           AdLifeCycleCallbackDetails adLifeCycleCallbackDetails) {
        // The high-value-ad state is refreshed before the base load handling, so
        // onHighValueAdEvaluated callbacks run before anything super.onLoadedAd triggers.
        refreshHighValueAdState(creativeAdapter);
        super.onLoadedAd(creativeAdapter, adLifeCycleCallbackDetails);
    }

    @Override
    public void onLoadedAd(ReservebidCreativeAdapter reservebidCreativeAdapter,
                           AdLifeCycleCallbackDetails callbackDetails) {
        // Same order for a reserve-bid adapter, whose revenue is what gets evaluated.
        refreshHighValueAdState(reservebidCreativeAdapter);
        super.onLoadedAd(reservebidCreativeAdapter, callbackDetails);
    }

    @Override
    protected void onReservebidAdPromoted(ReservebidCreativeAdapter reservebidCreativeAdapter) {
        // A promoted reserve bid only re-evaluates the high-value-ad state with the promoted
        // adapter's revenue. No load handling runs here.
        refreshHighValueAdState(reservebidCreativeAdapter);
    }

    /**
     * Returns early unless the current line item is ThirdParty. A null adapter passes null revenue
     * to the evaluator.
     */
    private void refreshHighValueAdState(CreativeAdapter creativeAdapter) {
        if (mAdResult == null || mAdResult.ad == null) {
            return;
        }

        LineItem.AdCreativeType adCreativeType = mAdResult.ad.getAdCreativeType();

        // HVA is available for the 3P fullscreen ads only
        if (adCreativeType != LineItem.AdCreativeType.ThirdParty) {
            return;
        }

        // evaluate the HVA state of the ad
        HighValueAd.HighValueAdState highValueAdState = HighValueAdEvaluator.evaluate(
                creativeAdapter != null ? creativeAdapter.getPublisherRevenue() : null,
                getAdSlotType(), MeldelixAdsManager.getHighValueAdConfig());

        // if the HVA state is updated and it's not disabled, notify the delegates
        if (highValueAdState != mHighValueAdState &&
                highValueAdState != HighValueAd.HighValueAdState.DISABLED) {
            mHighValueAdState = highValueAdState;
            notifyDelegatesHighValueAdEvaluated();
        }
    }

    public void removeDelegate(RewardedAdDelegate delegate) {
        // Removing a delegate that was never added leaves the set unchanged.
        mAdDelegates.remove(delegate);
    }

    public void removeExtendedDelegate(ExtendedRewardedAdDelegate delegate) {
        mExtendedDelegates.remove(delegate);
    }

    @Override
    protected void reset(boolean resetAdResult) {
        // The high-value-ad state is cleared before the base reset runs, whatever resetAdResult
        // is.
        mHighValueAdState = HighValueAd.HighValueAdState.DISABLED;
        super.reset(resetAdResult);
    }

    @Override
    public IncentivizedReward reward() {
        IncentivizedReward reward = null;
        if (mAdResult != null) {
            LineItem lineItem = mAdResult.ad;
            if (lineItem != null) {
                reward = lineItem.getIncentivizedReward();
            }
        }

        return reward;
    }

    @Override
    protected boolean shouldShowAd() {
        // Always true. No per-ad condition is checked here.
        return true;
    }
}
