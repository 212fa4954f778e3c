/*
 * Builds a Helium creative adapter for the requested adapter type. It reads the line item,
 * delegate, report service and configuration from the parameter map and passes them to a banner or
 * fullscreen adapter constructor.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.CreativeAdapterFactory;
import com.meldelix.sdk.mobileads.CreativeAdapterType;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

public class HeliumCreativeAdapterFactory extends CreativeAdapterFactory {

    public static CreativeAdapter instantiate(CreativeAdapterType adapterType, Map<String, Object> params) {
        LineItem lineItem = getLineItem(params);
        CreativeAdapterDelegate creativeAdapterDelegate = getCreativeAdapterDelegate(params);
        AdReportService adReportService = getAdReportService(params);
        AdConfiguration adConfiguration = getAdConfiguration(params);

        switch (adapterType) {
        case CreativeBannerAdapter:
            // The banner size limits are unboxed from the map, so a missing key throws
            // NullPointerException and a non-Integer value throws ClassCastException.
            int maxAdWidth = (Integer) params.get("CreativeAdapterFactoryMaxAdWidth");
            int maxAdHeight = (Integer) params.get("CreativeAdapterFactoryMaxAdHeight");
            return new HeliumBannerCreativeAdapter(lineItem, creativeAdapterDelegate, adReportService, adConfiguration, maxAdWidth, maxAdHeight);
        case CreativeInterstitialAdapter:
            // Interstitials get a null configuration and false as the last argument, unlike the
            // rewarded case below, which passes both.
            return new HeliumFullscreenCreativeAdapter(lineItem, creativeAdapterDelegate, adReportService, null, false);
        case CreativeRewardedAdapter:
            return new HeliumFullscreenCreativeAdapter(lineItem, creativeAdapterDelegate, adReportService, adConfiguration, true);
        default:
            // Any other adapter type returns null, so callers must check the result.
            return null;
        }
    }

}
