package com.meldelix.sdk.mobileads;

/**
 * What an adapter needs to build its targeting keyword string for auction reporting: the bid-floor
 * evaluation variables of the load and the tier (1-based position) of the line item being tried.
 */
public class AuctionReportContext {

    public final BidfloorEvaluationExpressionVariables bidfloorEvaluationExpressionVariables;
    public final int lineItemTier;

    public AuctionReportContext(BidfloorEvaluationExpressionVariables bidfloorEvaluationExpressionVariables,
                                int lineItemTier) {
        this.bidfloorEvaluationExpressionVariables = bidfloorEvaluationExpressionVariables;
        this.lineItemTier = lineItemTier;
    }
}
