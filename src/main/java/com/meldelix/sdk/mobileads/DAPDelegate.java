/*
 * Base class whose callbacks for DAP icon and full-screen ad events all do nothing by default.
 * Subclasses override only the events they need.
 */
package com.meldelix.sdk.mobileads;

public class DAPDelegate {
    public void onLoadedDAPIcon(DAPController controller) {
    }

    public void onLoadedFullScreenAd(DAPController controller, boolean isRewarded) {
    }

    public void onFailedDAPIcon(DAPController controller) {
    }

    public void onFailedToDisplayFullScreenAd(DAPController controller) {
    }

    public void onFailedToLoadFullScreenAd(DAPController controller) {
    }

    public void onClickedDAPIcon(DAPController controller) {
    }

    public void onClickedFullScreenAd(DAPController controller) {
    }

    public void onDismissedDAPIcon(DAPController controller) {
    }

    public void onDismissedFullScreenAd(DAPController controller, boolean creditGranted) {
    }

    public void onDisplayedDAPIcon(DAPController controller) {
    }

    public void onDisplayedFullScreenAd(DAPController controller) {
    }

    /**
     * Unlike the other callbacks, this one receives a stage name and an ad slot name instead of a
     * controller.
     */
    public void onFailedMemoryThreshold(String stage, String adSlotName) {
    }

    /**
     * Returns zero unless a subclass overrides it.
     */
    public float getVolumeForExpandedDAPAd(DAPController dapController) {
        return .0f;
    }
}
