/*
 * Builds the AppLovin creative adapter for a requested type from a parameter map, and gives each
 * adapter its own new bid floor parameters. Banner adapters take their maximum size from the map.
 * Interstitials use the cacheable variant, backed by a single lazily created process-wide cache,
 * when the configured capacity is positive, and the plain variant otherwise. Any other type yields
 * null.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.CreativeAdapterFactory;
import com.meldelix.sdk.mobileads.CreativeAdapterType;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

public class AppLovinCreativeAdapterFactory extends CreativeAdapterFactory {
    private static AppLovinInterstitialAdCache mCache;
    private static final Object mCacheLock = new Object();

    // The cache is created at most once; later calls reuse it regardless of the capacity passed
    private static AppLovinInterstitialAdCache getCache(int interstitialCacheCapacity) {
        // The lock stops concurrent first calls from creating two caches.
        synchronized (mCacheLock) {
            if (mCache == null) {
                mCache = new AppLovinInterstitialAdCache(interstitialCacheCapacity);
            }
        }
        return mCache;
    }

    public static CreativeAdapter instantiate(CreativeAdapterType type, Map<String, Object> params) {
        LineItem lineItem = getLineItem(params);
        CreativeAdapterDelegate creativeAdapterDelegate = getCreativeAdapterDelegate(params);
        AdReportService reportService = getAdReportService(params);
        AdConfiguration adConfiguration = getAdConfiguration(params);

        switch (type) {
            case CreativeBannerAdapter:
                // Unboxing casts: a missing key throws NullPointerException, and a non-Integer
                // value throws ClassCastException.
                int maxAdWidth = (int) params.get("CreativeAdapterFactoryMaxAdWidth");
                int maxAdHeight = (int) params.get("CreativeAdapterFactoryMaxAdHeight");
                return new AppLovinBannerCreativeAdapter(lineItem, creativeAdapterDelegate, reportService, adConfiguration, maxAdWidth, maxAdHeight, new AppLovinBidFloorParameters());
            case CreativeInterstitialAdapter:
                int interstitialCacheCapacity = AppLovinMediationParameters.getInterstitialCacheCapacity();
                // A capacity of zero or less turns caching off and yields the plain interstitial
                // adapter.
                if (interstitialCacheCapacity > 0) {
                    return new AppLovinCacheableInterstitialCreativeAdapter(lineItem, creativeAdapterDelegate, reportService,
                                                                            adConfiguration, getCache(interstitialCacheCapacity), new AppLovinBidFloorParameters());
                }
                return new AppLovinInterstitialCreativeAdapter(lineItem, creativeAdapterDelegate, reportService, adConfiguration, new AppLovinBidFloorParameters());
            case CreativeRewardedAdapter:
                return new AppLovinRewardedCreativeAdapter(lineItem, creativeAdapterDelegate, reportService, adConfiguration, new AppLovinBidFloorParameters());
            default:
                // Any other adapter type returns null, so callers must handle a null result.
                return null;
        }
    }
}
