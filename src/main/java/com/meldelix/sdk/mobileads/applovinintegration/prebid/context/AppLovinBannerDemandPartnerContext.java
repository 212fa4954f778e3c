/*
 * Binds a MAX banner view to the AppLovin prebid context, so that a prebid request for a banner
 * slot carries both the banner view and its AppLovinAd adapter. The constructor forwards every
 * other argument unchanged to the base context, which keeps the adapter, and stores the view
 * itself. getMediatedAdObject later hands that same view back.
 */
package com.meldelix.sdk.mobileads.applovinintegration.prebid.context;

import android.content.Context;

import com.applovin.mediation.ads.MaxAdView;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.applovinintegration.utils.AppLovinAd;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;

public class AppLovinBannerDemandPartnerContext extends AppLovinBaseDemandPartnerContext<MaxAdView> {
    /**
     * The instance of the mediated banner ad object.
     */
    private final MaxAdView mBannerAd;

    /**
     * The banner view and the adapter are stored as given, with no null check. Neither can be
     * replaced later, since both fields are final.
     */
    public AppLovinBannerDemandPartnerContext(MaxAdView bannerAd,
                                              AppLovinAd<MaxAdView> applovinAd,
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
        mBannerAd = bannerAd;
    }

    @Override
    public MaxAdView getMediatedAdObject() {
        return mBannerAd;
    }
}
