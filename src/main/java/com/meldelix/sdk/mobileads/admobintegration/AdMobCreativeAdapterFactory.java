/*
 * Creates AdMob-backed creative adapters: instantiate reads the line item, delegate, report
 * service and configuration from the parameter map through inherited getters, then picks the
 * banner, interstitial or rewarded adapter by the requested type.
 */
package com.meldelix.sdk.mobileads.admobintegration;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.CreativeAdapterFactory;
import com.meldelix.sdk.mobileads.CreativeAdapterType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.BannerAdSizes;

import java.util.Map;

public class AdMobCreativeAdapterFactory extends CreativeAdapterFactory {

    /**
     * Returns null for any adapter type without a case here; a null type throws from the switch.
     */
    public static CreativeAdapter instantiate(CreativeAdapterType adapterType, Map<String, Object> params) {
        CreativeAdapter result = null;
        LineItem lineItem = getLineItem(params);
        CreativeAdapterDelegate delegate = getCreativeAdapterDelegate(params);
        AdReportService reportService = getAdReportService(params);
        AdConfiguration adConfiguration = getAdConfiguration(params);

        switch (adapterType) {
            case CreativeBannerAdapter:
                // Size entries must be Integer when present, or the cast throws
                // ClassCastException.
                Integer maxAdWidthObj = (Integer) params.get("CreativeAdapterFactoryMaxAdWidth");
                Integer maxAdHeightObj = (Integer) params.get("CreativeAdapterFactoryMaxAdHeight");
                // Missing sizes fall back to the standard banner size independently, so a map with
                // only a width keeps the standard height.
                int maxAdWidth = (maxAdWidthObj != null) ? maxAdWidthObj : BannerAdSizes.STANDARD_WIDTH;
                int maxAdHeight = (maxAdHeightObj != null) ? maxAdHeightObj : BannerAdSizes.STANDARD_HEIGHT;
                result = new AdMobBannerCreativeAdapter(lineItem, delegate, reportService, adConfiguration, maxAdWidth,
                        maxAdHeight);
                break;
            case CreativeInterstitialAdapter:
                // The interstitial adapter receives no configuration, unlike the other two.
                result = new AdMobInterstitialCreativeAdapter(lineItem, delegate, reportService);
                break;
            case CreativeRewardedAdapter:
                result = new AdMobRewardedCreativeAdapter(lineItem, delegate, reportService, adConfiguration);
                break;
        }
        return result;
    }

}
