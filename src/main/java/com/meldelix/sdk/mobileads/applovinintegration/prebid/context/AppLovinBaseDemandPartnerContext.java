/*
 * Holds the AppLovinAd adapter that the AppLovin prebid contexts share. It binds the second type
 * parameter of DemandPartnerContext to AppLovinAd<T>, so the adapter's ad type matches the
 * mediated ad object. Subclasses supply the concrete MAX ad object through getMediatedAdObject,
 * and everything else the constructor takes goes straight up to DemandPartnerContext.
 */
package com.meldelix.sdk.mobileads.applovinintegration.prebid.context;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.applovinintegration.utils.AppLovinAd;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.prebid.DemandPartnerContext;

/**
 * The parent context object for the AppLovin mediation adapter.
 * @param <T> The type of mediated ad object.
 */
public abstract class AppLovinBaseDemandPartnerContext<T> extends DemandPartnerContext<T, AppLovinAd<T>> {

    private final AppLovinAd<T> mAdAdapter;

    protected AppLovinBaseDemandPartnerContext(AppLovinAd<T> applovinAd,
                                               String adSlotName,
                                               LineItem.AdSlotType adSlotType,
                                               AdReportService adReportService,
                                               String appId,
                                               String appDomain,
                                               long timeout,
                                               MediatorType mediatorType,
                                               String bidFloor,
                                               Context context) {
        super(adSlotName, adSlotType, adReportService, appId, appDomain, timeout, mediatorType, bidFloor, context);
        mAdAdapter = applovinAd;
    }

    /**
     * AppLovinPrebiddingController reads this once in its constructor and writes each bid response
     * and bidder error onto the returned adapter through setLocalExtraParameter. Results therefore
     * land on whichever adapter was passed to this constructor.
     */
    @Override
    public AppLovinAd<T> getMediatedAdAdapter() {
        return mAdAdapter;
    }
}
