/*
 * Supplies the prebid context for a rewarded slot, pairing a MaxRewardedAd with its
 * AppLovinAd<MaxRewardedAd> adapter; the base context keeps the adapter and this class keeps the
 * rewarded ad. Apart from the ad type, it matches the banner and interstitial contexts. A change
 * to the shared constructor arguments must be made in all three and in the base class.
 */
package com.meldelix.sdk.mobileads.applovinintegration.prebid.context;

import android.content.Context;

import com.applovin.mediation.ads.MaxRewardedAd;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.applovinintegration.utils.AppLovinAd;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;

public class AppLovinRewardedDemandPartnerContext extends AppLovinBaseDemandPartnerContext<MaxRewardedAd> {
    /**
     * The instance of the mediated rewarded ad object.
     */
    private final MaxRewardedAd mRewardedAd;

    public AppLovinRewardedDemandPartnerContext(MaxRewardedAd rewardedAd,
                                                AppLovinAd<MaxRewardedAd> applovinAd,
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
        mRewardedAd = rewardedAd;
    }

    /**
     * Returns the instance passed to the constructor, never a copy or a newly created ad.
     */
    @Override
    public MaxRewardedAd getMediatedAdObject() {
        return mRewardedAd;
    }
}
