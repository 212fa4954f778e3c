package com.meldelix.sdk.mobileads.applovinintegration.prebid;

import com.meldelix.sdk.mobileads.applovinintegration.prebid.context.AppLovinBaseDemandPartnerContext;
import com.meldelix.sdk.mobileads.applovinintegration.utils.AppLovinAd;
import com.meldelix.sdk.mobileads.prebid.BasePrebiddingController;
import com.meldelix.sdk.mobileads.prebid.PrebidConstants;
import com.meldelix.sdk.mobileads.prebid.PrebidResult;

/**
 * A prebidding controller for the AppLovin mediation adapter. Bid responses and bidder
 * errors are stored as local extra parameters on the mediated ad adapter.
 */
public class AppLovinPrebiddingController<T> extends BasePrebiddingController {
    private static final String LOG_TAG = AppLovinPrebiddingController.class.getSimpleName();

    private final AppLovinAd<T> mAdAdapter;

    public AppLovinPrebiddingController(AppLovinBaseDemandPartnerContext<T> context) {
        super(context);
        // The adapter is captured once here, so results always go to the adapter the context held
        // at construction.
        mAdAdapter = context.getMediatedAdAdapter();
    }

    @Override
    protected void handleError(PrebidConstants.BidderType bidderType, PrebidResult.PrebidDemandPartnerError error) {
        // Each error overwrites whatever was stored under this bidder's error key, so only the
        // latest error per bidder survives on the adapter.
        mAdAdapter.setLocalExtraParameter(bidderType.getErrorKey(), error.getErrorObject());
    }

    @Override
    protected void handleResult(PrebidConstants.BidderType bidderType, Object bidObject) {
        // If the bid response object is available, insert it into the mediated ad object.
        if (bidObject != null) {
            // A null bid leaves any earlier response under this key untouched rather than clearing
            // it.
            mAdAdapter.setLocalExtraParameter(bidderType.getResponseKey(), bidObject);
        }
    }
}
