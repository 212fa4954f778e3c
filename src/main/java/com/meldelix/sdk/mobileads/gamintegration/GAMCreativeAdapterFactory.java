/*
 * Builds the GAM creative adapter for a requested adapter type. It first reads the line item,
 * delegate, report service and configuration from a shared parameter map, then chooses the
 * adapter. Only banners also read a maximum size from the map.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.CreativeAdapterFactory;
import com.meldelix.sdk.mobileads.CreativeAdapterType;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

/**
 * GAM implementation of CreativeAdapterFactory
 */
public class GAMCreativeAdapterFactory extends CreativeAdapterFactory {

    /**
     * Creates a CreativeAdapter according to the supplied type
     *
     * @param creativeAdapterType description of the CreativeAdapter to create
     * @param parameterMap        a Map containing parameters required by the CreativeAdapter
     * @return an instance of CreativeAdapter
     */
    public static CreativeAdapter instantiate(final CreativeAdapterType creativeAdapterType,
                                              final Map<String, Object> parameterMap) {
        // All four shared values are read for every type, even though the interstitial adapter is
        // not given the configuration.
        final LineItem lineItem = getLineItem(parameterMap);
        final CreativeAdapterDelegate creativeAdapterDelegate = getCreativeAdapterDelegate(parameterMap);
        final AdReportService adReportService = getAdReportService(parameterMap);
        final AdConfiguration adConfiguration = getAdConfiguration(parameterMap);

        switch (creativeAdapterType) {
            case CreativeBannerAdapter:
                // The cast to Integer and unboxing to int throw NullPointerException when the key
                // is absent, and ClassCastException when the value is not an Integer.
                final int maxAdWidth = (Integer) parameterMap.get("CreativeAdapterFactoryMaxAdWidth");
                final int maxAdHeight = (Integer) parameterMap.get("CreativeAdapterFactoryMaxAdHeight");
                return new GAMBannerCreativeAdapter(lineItem, creativeAdapterDelegate, adReportService, adConfiguration,
                        maxAdWidth, maxAdHeight);
            case CreativeInterstitialAdapter:
                return new GAMInterstitialCreativeAdapter(lineItem, creativeAdapterDelegate, adReportService);
            case CreativeRewardedAdapter:
                return new GAMRewardedCreativeAdapter(lineItem, creativeAdapterDelegate, adReportService, adConfiguration);
            // Any type without a GAM adapter yields null, so callers must check the result before
            // use.
            default:
                return null;
        }
    }
}
