/*
 * Ties an ad unit's per-bidder slot UUIDs to a PrebiddingManager and a PrebidBidCache. A new
 * context either starts fresh, or takes over an earlier context's cache, shuts that context down
 * and seeds its own manager with results carried over from it. Only bidders in single request mode
 * carry over. For each one, the earlier manager's result or error is stored under the earlier slot
 * UUID and then looked up under the new one. fetchDemandWithController runs the manager over all
 * registered demand partners and forwards the outcome to the completion callback.
 */
package com.meldelix.sdk.mobileads.prebid;

import com.meldelix.sdk.mobileads.prebid.PrebidConstants.BidderType;
import com.meldelix.sdk.mobileads.prebid.PrebidResult.PrebidError;

import java.util.HashMap;
import java.util.Map;

/**
 * PrebidContext provides encapsulation for a set of slot UUIDs obtained for a specific ad unit,
 * the demand partners + prebidding controller, and the results fetched from those partners
 */
public class PrebidContext {
    private final PrebidBidCache mPrebidBidCache;
    private final PrebiddingManager mBiddingManager;
    private final Map<BidderType, String> mSlotUuidByBidderType;

    public PrebidContext(PrebidContext existingContext, String adUnit) {
        // Slot UUIDs are computed first because getCachedBidResult, called below, looks them up
        // for the new ad unit.
        mSlotUuidByBidderType = extractSlotUuids(adUnit);

        if(existingContext == null) {
            mPrebidBidCache = new PrebidBidCache();
            mBiddingManager = new PrebiddingManager();
        }
        else {
            mPrebidBidCache = existingContext.mPrebidBidCache;
            // The old context is shut down before its manager's bid result is read in
            // getCachedBidResult.
            existingContext.shutdown();
            mBiddingManager = new PrebiddingManager(getCachedBidResult(existingContext));
        }
    }

    /**
     * Maps every registered demand partner to the slot UUID configured for this ad unit, or to
     * null when the bidder has no entry for it. Each registered bidder needs a configuration with
     * a non-null config map.
     */
    private Map<BidderType, String> extractSlotUuids(String adUnit) {
        Map<BidderType, String> slotUuidByBidderType = new HashMap<>();

        for (PrebiddingDemandPartner demandPartner : PrebidRegistry.getInstance().getAllRegisteredDemandPartners()) {
            BidderType bidderType = demandPartner.getBidderType();
            PrebidConfigData prebidConfigData = PrebidConfiguration.getInstance().getBidderConfiguration(bidderType)
                .getConfigData().get(adUnit);
            slotUuidByBidderType.put(bidderType, prebidConfigData != null ? prebidConfigData.getSlotUuid() : null);
        }
        return slotUuidByBidderType;
    }

    private PrebidResult getCachedBidResult(PrebidContext existingContext) {
        PrebidResult result = new PrebidResult();

        for (PrebiddingDemandPartner demandPartner : PrebidRegistry.getInstance().getAllRegisteredDemandPartners()) {
            BidderType bidderType = demandPartner.getBidderType();

            PrebidderConfiguration config = PrebidConfiguration.getInstance().getBidderConfiguration(bidderType);

            if (config != null && config.isSingleRequestMode()) {
                populateBidCache(existingContext, bidderType);
                // The lookup uses the new context's slot UUID, so a carried-over entry applies
                // only when the old and new ad units share a slot UUID for that bidder. If retry
                // is on, a cached error is left out of the seeded result.
                populateBidResult(result, bidderType, mPrebidBidCache, mSlotUuidByBidderType.get(bidderType), !config.shouldRetryFailuresInSingleRequestMode());
            }
        }
        return result;
    }

    private void populateBidCache(PrebidContext existingContext, BidderType bidderType) {
        String slotUuid = existingContext.getSlotUuid(bidderType);
        PrebidResult resultToRetain = existingContext.getBiddingManager().getBidResult();

        Object successResult = resultToRetain.getResultForBidder(bidderType);
        PrebidError errorResult = resultToRetain.getErrorForBidder(bidderType);

        // A success takes precedence; an error is cached only when the bidder has no result.
        if (successResult != null) {
            mPrebidBidCache.addResult(bidderType, slotUuid, successResult);
        } else if (errorResult != null) {
            mPrebidBidCache.addError(bidderType, slotUuid, errorResult);
        }
    }

    private void populateBidResult(PrebidResult bidResult, BidderType bidderToCheck,
        PrebidBidCache bidCache, String slotUuidToCheck, boolean outputErrorsToBidResult) {
        Object resultInCache = bidCache.getResult(bidderToCheck, slotUuidToCheck);
        if (resultInCache != null) {
            bidResult.addResultForBidder(bidderToCheck, resultInCache);
        } else {
            PrebidError errorInCache = bidCache.getError(bidderToCheck, slotUuidToCheck);
            if (errorInCache != null && outputErrorsToBidResult) {
                bidResult.addErrorForBidder(bidderToCheck, errorInCache);
            }
        }
    }

    public void fetchDemandWithController(PrebiddingController controller, PrebidCompletion completion) {
        // The method reference to onComplete adapts PrebidCompletion to the callback type that
        // fetchDemandForPartners expects.
        mBiddingManager.fetchDemandForPartners(PrebidRegistry.getInstance().getAllRegisteredDemandPartners(), controller, completion::onComplete);
    }

    PrebiddingManager getBiddingManager() {
        return mBiddingManager;
    }

    public String getSlotUuid(BidderType bidderType) {
        return mSlotUuidByBidderType.get(bidderType);
    }

    /**
     * Stops only the manager; the cache stays usable and may already be shared with a newer
     * context.
     */
    public void shutdown()
    {
        if (mBiddingManager != null) {
            mBiddingManager.shutdown();
        }
    }

    public interface PrebidCompletion {
        void onComplete(PrebidResult result, PrebidResult.PrebidderError errors);
    }
}
