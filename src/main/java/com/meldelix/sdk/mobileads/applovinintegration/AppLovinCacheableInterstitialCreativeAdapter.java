/*
 * An interstitial adapter that loads through a shared interstitial ad cache keyed by the adapter's
 * getVic value. loadAd repeats the parent's delegate check before asking the cache for an entry.
 * destroyAd routes to the parent's two-argument destroy with false.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public class AppLovinCacheableInterstitialCreativeAdapter extends AppLovinInterstitialCreativeAdapter {
    private static final String LOG_TAG = "AppLovinCacheableInterstitialCreativeAdapter";

    private final AppLovinInterstitialAdCache mCache;

    AppLovinCacheableInterstitialCreativeAdapter(LineItem lineItem,
                                                 CreativeAdapterDelegate creativeAdapterDelegate,
                                                 AdReportService reportService,
                                                 AdConfiguration adConfiguration,
                                                 AppLovinInterstitialAdCache cache,
                                                 AppLovinBidFloorParameters appLovinBidFloorParameters) {
        super(lineItem, creativeAdapterDelegate, reportService, adConfiguration, appLovinBidFloorParameters);
        mCache = cache;
    }

    @Override
    public void destroyAd() {
        destroyAd(false);
    }

    @Override
    public void loadAd(final Context context) {
        mContext = context;

        if (mDelegate == null)
            return;

        try {
            // getOrCreate supplies the entry for this key; an IllegalArgumentException, logged as
            // a null or empty code, abandons the load without notifying the delegate.
            loadAd(mCache.getOrCreate(getVic()));
        } catch (IllegalArgumentException e) {
            AdLog.w(LOG_TAG, "Vendor Integration Code is null or empty");
        }
    }
}
