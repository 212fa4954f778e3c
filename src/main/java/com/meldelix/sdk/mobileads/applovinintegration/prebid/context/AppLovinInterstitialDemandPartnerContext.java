/*
 * Supplies the prebid context for an interstitial slot, pairing a MaxInterstitialAd with an
 * AppLovinAd<MaxInterstitialAd> adapter. The type argument MaxInterstitialAd fixes both the type
 * returned by getMediatedAdObject and the adapter's type. An adapter built for another ad format
 * cannot be passed in without a compile error.
 */
package com.meldelix.sdk.mobileads.applovinintegration.prebid.context;

import android.content.Context;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.applovinintegration.utils.AppLovinAd;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;

public class AppLovinInterstitialDemandPartnerContext extends AppLovinBaseDemandPartnerContext<MaxInterstitialAd> {
    /**
     * The instance of the mediated interstitial ad object.
     */
    private final MaxInterstitialAd mInterstitialAd;

    /**
     * Only the first argument is kept here. The adapter and the remaining slot, app, timeout,
     * mediator, floor and Android context values are forwarded to the base constructor in the same
     * order.
     */
    public AppLovinInterstitialDemandPartnerContext(MaxInterstitialAd interstitialAd,
                                                    AppLovinAd<MaxInterstitialAd> applovinAd,
                                                    String adSlotName,
                                                    LineItem.AdSlotType adSlotType,
                                                    AdReportService adReportService,
                                                    String appId,
                                                    String appDomain,
                                                    long timeout,
                                                    MediatorType mediatorType,
                                                    String bidFloor,
                                                    Context context) {
        super(applovinAd, adSlotName, adSlotType, adReportService, appId, appDomain, timeout, mediatorType, bidFloor, context);
        mInterstitialAd = interstitialAd;
    }

    @Override
    public MaxInterstitialAd getMediatedAdObject() {
        return mInterstitialAd;
    }
}
