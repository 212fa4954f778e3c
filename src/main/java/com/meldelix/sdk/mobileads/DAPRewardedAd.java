/*
 * Presents a rewarded ad slot through the full-screen ad interface by wrapping a rewarded
 * controller obtained from MeldelixAdsManager. The constructor subscribes this object as delegate
 * and full-screen ad, and the rewarded callbacks, which mostly receive the controller itself, are
 * forwarded to the inherited dapDelegate when one is set. Queries such as reward and isAvailable
 * pass through to the controller while it is held. destroy releases the controller, after which
 * those queries return null or false and show and precache do nothing.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

public class DAPRewardedAd extends DAPFullScreenAd implements BaseDAPFullScreenAd, RewardedAdDelegate {

    private RewardedController rewardedController;

    public DAPRewardedAd(Activity activity, String adSlotName,
            DAPFullScreenAdDelegate dapDelegate) {
        super(adSlotName, dapDelegate);
        // The constructor registers this object twice with the controller; destroy reverses both.
        rewardedController = MeldelixAdsManager.createRewardedControllerInternal(activity, adSlotName);
        rewardedController.addDelegate(this);
        rewardedController.subscribeFullScreenAd(this);
    }

    /**
     * Destroy the rewarded controller underlying this rewarded ad.
     */
    @Override
    public void destroy() {
        if (rewardedController == null) {
            return;
        }

        // Unregistering first means no further callbacks reach this object, whether the controller
        // is then destroyed or kept.
        rewardedController.removeDelegate(this);
        rewardedController.unsubscribeFullScreenAd(this);
        // Destroy the controller only when it reports no other surfacing points; otherwise just
        // lower its active count so it keeps serving them.
        if (!rewardedController.hasOtherSurfacingPoints()) {
            rewardedController.destroyInternal();
        } else {
            rewardedController.decrementActiveNumOfSurfacingPoints();
        }
        // With the field null, repeated destroy calls return early and other methods fall back to
        // null, false or no action.
        rewardedController = null;
    }

    @Override
    public void destroyFullScreenAd() {
        if (dapDelegate != null) {
            dapDelegate.onDestroyFullScreenAd();
        }
    }

    @Override
    public LoadedAdDetails getLoadedAdDetails() {
        if (rewardedController != null) {
            return rewardedController.getLoadedAdDetails();
        }
        return null;
    }

    @Override
    public String getSurfaceName() {
        if (rewardedController != null) {
            return rewardedController.getSurfaceName();
        }
        return null;
    }

    @Override
    public boolean hasNonDapDelegate() {
        if (rewardedController != null) {
            return rewardedController.hasNonDapDelegate();
        }
        return false;
    }

    @Override
    public boolean isAvailable() {
        if (rewardedController != null) {
            return rewardedController.isAvailable();
        }
        return false;
    }

    @Override
    public void onClickedAd(RewardedController rewardedController) {
        if (dapDelegate != null) {
            dapDelegate.onClickedFullScreenAd();
        }
    }

    /**
     * The parameter shadows the field, so the credit flag is read from the controller that raised
     * the callback, which works even after destroy cleared the field.
     */
    @Override
    public void onDismissedAd(RewardedController rewardedController) {
        if (dapDelegate != null) {
            dapDelegate.onDismissedFullScreenAd(rewardedController.getRewardCreditGranted());
        }
    }

    @Override
    public void onDisplayedAd(RewardedController rewardedController) {
        if (dapDelegate != null) {
            dapDelegate.onDisplayedFullScreenAd();
        }
    }

    /**
     * Expiry produces no delegate callback.
     */
    @Override
    public void onExpiredAd(RewardedController rewardedController) {
        // no-op
    }

    @Override
    public void onFailedMemoryThreshold(String stage, String adSlotName, String surfaceName) {
        if (dapDelegate != null) {
            // The surfaceName argument is not forwarded.
            dapDelegate.onFailedMemoryThresholdFullScreenAd(stage, adSlotName);
        }
    }

    @Override
    public void onFailedToDisplayAd(RewardedController rewardedController) {
        if (dapDelegate != null) {
            dapDelegate.onFailedToDisplayFullScreenAd();
        }
    }

    @Override
    public void onFailedToLoadAd(String adSlotName) {
        if (dapDelegate != null) {
            dapDelegate.onFailedToLoadFullScreenAd();
        }
    }

    @Override
    public void onLoadedAd(RewardedController rewardedController) {
        if (dapDelegate != null) {
            dapDelegate.onLoadedFullScreenAd();
        }
    }

    /**
     * An already available ad is reported as loaded immediately instead of loading again;
     * otherwise the controller's precache starts and this method reports nothing itself.
     */
    @Override
    public void precache() {
        if (rewardedController != null) {
            if (rewardedController.isAvailable()) {
                if (dapDelegate != null) {
                    dapDelegate.onLoadedFullScreenAd();
                }
            } else {
                rewardedController.precache();
            }
        }
    }

    /**
     * Returns null once the controller has been released.
     */
    @Override
    public IncentivizedReward reward() {
        if (rewardedController != null) {
            return rewardedController.reward();
        }
        return null;
    }

    @Override
    public void show(Activity activity, String surfaceName) {
        if (rewardedController != null) {
            // The reporting slot name is refreshed before every show, and unlike the interstitial
            // wrapper, the activity is passed to the controller.
            rewardedController.setReportingAdSlotName(adSlotName);
            rewardedController.show(activity, surfaceName);
        }
    }
}
