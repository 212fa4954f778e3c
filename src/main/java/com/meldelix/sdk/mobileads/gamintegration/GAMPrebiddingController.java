package com.meldelix.sdk.mobileads.gamintegration;

import com.meldelix.sdk.mobileads.prebid.BasePrebiddingController;
import com.meldelix.sdk.mobileads.prebid.DemandPartnerContext;
import com.meldelix.sdk.mobileads.prebid.PrebidConstants;
import com.meldelix.sdk.mobileads.prebid.PrebidResult;

import java.util.Map;

/**
 * Prebid controller that keeps the keywords of the received bid for GAM requests.
 */
public class GAMPrebiddingController extends BasePrebiddingController {
    private static final String LOG_TAG = GAMPrebiddingController.class.getSimpleName();

    private Map<String, String> mPrebidKeywords;
    private final BiddingControllerDelegate mDelegate;

    /**
     * Constructor. Needs to get a {@link DemandPartnerContext} with the default context set for the bidders.
     */
    public GAMPrebiddingController(DemandPartnerContext<Void, Void> codeContext,
        BiddingControllerDelegate delegate) {
        super(codeContext);
        mDelegate = delegate;
    }

    /**
     * When a bid is received it stores the contents.
     */
    @Override
    protected void handleResult(PrebidConstants.BidderType bidderType, Object content) {
        if (content != null) {
            // Unchecked cast: the content is expected to be a string-to-string map and any other
            // type fails here.
            mPrebidKeywords = (Map<String, String>) content;
        } else {
            mPrebidKeywords = null;
        }
    }
    @Override
    protected void handleError(PrebidConstants.BidderType bidderType, PrebidResult.PrebidDemandPartnerError bidderError) {}

    /**
     * Returns a map of key-value pairs with the requested bid keywords.
     * @return the map of key-value pairs.
     */
    public Map<String, String> getPrebidKeywords() {
        return mPrebidKeywords;
    }
}
