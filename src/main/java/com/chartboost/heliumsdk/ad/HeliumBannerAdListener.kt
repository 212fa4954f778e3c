package com.chartboost.heliumsdk.ad

import android.util.Size
import android.view.View
import com.chartboost.heliumsdk.domain.ChartboostMediationAdException

/**
 * A set of events to listen for callbacks related to the activity
 * of a [HeliumBannerAd].
 */
interface HeliumBannerAdListener {

    /**
     * Notifies the listener that a Helium banner had an adapter add its AdView to the container.
     */
    fun onAdViewAdded(placementName: String, child: View?) { }

    /**
     * Notifies the listener that a Helium banner has been cached.
     * If error is not nil, load failed
     */
    fun onAdCached(placementName: String, loadId: String, winningBidInfo: Map<String, String>, error: ChartboostMediationAdException?)

    /**
     * Size-aware variant of [onAdCached]; by default it forwards to the overload without the banner size.
     */
    fun onAdCached(placementName: String, loadId: String, winningBidInfo: Map<String, String>, error: ChartboostMediationAdException?, bannerSize: Size) {
        // Calls the four-argument overload on this same listener, so an implementer who overrides
        // only that one still receives every cache result. The banner size is dropped on this
        // path. Overriding this method replaces the forwarding, so the other overload is then
        // called only if the override calls it.
        this.onAdCached(placementName, loadId, winningBidInfo, error)
    }

    /**
     * Notifies the listener that a Helium banner has been clicked.
     */
    fun onAdClicked(placementName: String)

    /**
     * Notifies the listener of an impression event for the given placement.
     */
    fun onAdImpressionRecorded(placementName: String)
}
