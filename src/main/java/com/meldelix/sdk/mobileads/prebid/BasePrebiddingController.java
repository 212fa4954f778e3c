/*
 * Base for prebidding controllers that share one DemandPartnerContext. Fetching demand is handed
 * to the given partner together with that context. processResult walks every BidderType and passes
 * each bidder's result or demand-partner error to the subclass hooks.
 */
package com.meldelix.sdk.mobileads.prebid;

import com.meldelix.sdk.mobileads.prebid.PrebidConstants.BidderType;
import com.meldelix.sdk.mobileads.prebid.PrebidResult.PrebidDemandPartnerError;
import com.meldelix.sdk.mobileads.prebid.PrebidResult.PrebidError;

public abstract class BasePrebiddingController implements PrebiddingController {
    protected final DemandPartnerContext<?, ?> mDemandPartnerContext;

    public BasePrebiddingController(DemandPartnerContext<?, ?> context) {
        mDemandPartnerContext = context;
    }

    @Override
    public void fetchDemandForPartner(PrebiddingDemandPartner demandPartner, FetchDemandCallback fetchDemandCallback) {
        demandPartner.fetchDemand(mDemandPartnerContext, fetchDemandCallback);
    }

    @Override
    public void processResult(PrebidResult result) {
        // Loop through each known bidder, pulling out either the result or the
        // error, as available.
        for (BidderType bidderType : BidderType.values()) {
            PrebidError error = result.getErrorForBidder(bidderType);
            Object bidderResult = result.getResultForBidder(bidderType);

            // A result wins when both a result and an error are present. Bidders with neither, or
            // with an error that is not a demand-partner error, are skipped without any call.
            if (bidderResult != null) {
                this.handleResult(bidderType, bidderResult);

            } else if (error != null && error.isDemandPartnerError()) {
                // The cast assumes an error reporting isDemandPartnerError is a
                // PrebidDemandPartnerError; any other type throws ClassCastException here.
                this.handleError(bidderType, (PrebidDemandPartnerError)error);
            }
        }
    }

    @Override
    public DemandPartnerContext<?, ?> getDemandPartnerContext() {
        return mDemandPartnerContext;
    }

    protected abstract void handleResult(BidderType bidderType, Object bidderResult);

    protected abstract void handleError(BidderType bidderType, PrebidDemandPartnerError error);
}
