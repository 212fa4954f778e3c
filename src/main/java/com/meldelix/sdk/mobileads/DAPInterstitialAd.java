/*
 * Presents an interstitial ad slot through the full-screen ad interface by wrapping an
 * interstitial controller obtained from MeldelixAdsManager. The constructor registers this object
 * with the controller both as delegate and as full-screen subscriber. Controller callbacks are
 * forwarded to the inherited dapDelegate, each guarded against a null delegate. Queries and
 * commands go to the controller until destroy clears it; after that, queries return null or false
 * and commands do nothing.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;

public class DAPInterstitialAd extends DAPFullScreenAd implements BaseDAPFullScreenAd, InterstitialAdDelegate {

    private InterstitialController interstitialController;

    public DAPInterstitialAd(Activity activity, String adSlotName,
            DAPFullScreenAdDelegate dapDelegate) {
        super(adSlotName, dapDelegate);
        // One controller per activity and slot name; the two registrations below are exactly what
        // destroy undoes.
        interstitialController = MeldelixAdsManager.createInterstitialControllerInternal(activity, adSlotName);
        interstitialController.addDelegateInternal(this);
        interstitialController.subscribeFullScreenAd(this);
    }

    /**
     * Destroy the interstitial controller underlying this interstitial ad.
     */
    @Override
    public void destroy() {
        if (interstitialController == null) {
            return;
        }

        // Both constructor registrations are undone first, so this object stops receiving
        // controller callbacks whatever happens to the controller next.
        interstitialController.removeDelegate(this);
        interstitialController.unsubscribeFullScreenAd(this);
        // The controller is destroyed only when it reports no other surfacing points; otherwise
        // only its active count is lowered, so it stays usable elsewhere.
        if (!interstitialController.hasOtherSurfacingPoints()) {
            interstitialController.destroyInternal();
        } else {
            interstitialController.decrementActiveNumOfSurfacingPoints();
        }
        // Clearing the field makes a second destroy return at the guard, and every other method
        // then falls back to null, false or no action.
        interstitialController = null;
    }

    @Override
    public void destroyFullScreenAd() {
        if (dapDelegate != null) {
            dapDelegate.onDestroyFullScreenAd();
        }
    }

    @Override
    public LoadedAdDetails getLoadedAdDetails() {
        if (interstitialController != null) {
            return interstitialController.getLoadedAdDetails();
        }
        return null;
    }

    @Override
    public String getSurfaceName() {
        if (interstitialController != null) {
            return interstitialController.getSurfaceName();
        }
        return null;
    }

    @Override
    public float getVolumeForAd(String adSlotName) {
        // Without a delegate the volume is 0. The adSlotName argument is ignored.
        float volume = 0;
        if (dapDelegate != null) {
            volume = dapDelegate.getVolumeForExpandedDAPAd();
        }
        return volume;
    }

    @Override
    public boolean hasNonDapDelegate() {
        if (interstitialController != null) {
            return interstitialController.hasNonDapDelegate();
        }
        return false;
    }

    @Override
    public boolean isAvailable() {
        if (interstitialController != null) {
            return interstitialController.isAvailable();
        }
        return false;
    }

    @Override
    public void onClickedAd(String adSlotName, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onClickedFullScreenAd();
        }
    }

    /**
     * Only creditGranted reaches the delegate; the slot and surface names are dropped.
     */
    @Override
    public void onDismissedAd(String adSlotName, boolean creditGranted, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onDismissedFullScreenAd(creditGranted);
        }
    }

    @Override
    public void onDisplayedAd(String adSlotName, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onDisplayedFullScreenAd();
        }
    }

    @Override
    public void onFailedMemoryThreshold(String stage, String adSlotName, String surfaceName) {
        if (dapDelegate != null) {
            dapDelegate.onFailedMemoryThresholdFullScreenAd(stage, adSlotName);
        }
    }

    /**
     * The continueLoading flag and names are not forwarded; the delegate gets a bare failure
     * notice.
     */
    @Override
    public void onFailedToDisplayAd(String adSlotName, boolean continueLoading, String surfaceName) {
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
    public void onLoadedAd(String adSlotName) {
        if (dapDelegate != null) {
            dapDelegate.onLoadedFullScreenAd();
        }
    }

    /**
     * Skips produce no delegate callback.
     */
    @Override
    public void onSkippedAd(String adSlotName) {
        // no-op
    }

    /**
     * If an ad is already available, the delegate is told it loaded at once rather than starting
     * another load; otherwise only the controller's precache runs and nothing is reported from
     * here.
     */
    @Override
    public void precache() {
        if (interstitialController != null) {
            if (interstitialController.isAvailable()) {
                if (dapDelegate != null) {
                    dapDelegate.onLoadedFullScreenAd();
                }
            } else {
                interstitialController.precache();
            }
        }
    }

    @Override
    public void show(Activity activity, String surfaceName) {
        if (interstitialController != null) {
            // This wrapper's slot name is set as the reporting name before each show. The activity
            // argument is not passed on.
            interstitialController.setReportingAdSlotName(adSlotName);
            interstitialController.show(surfaceName);
        }
    }
}
