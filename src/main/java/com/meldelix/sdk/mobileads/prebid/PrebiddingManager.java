package com.meldelix.sdk.mobileads.prebid;

import com.meldelix.sdk.mobileads.prebid.PrebidConstants.BidderType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages the fetching of demand from multiple demand partners.
 * Uses a cached ExecutorService.
 * 
 * It accepts a controller interface and manages demand fetching from multiple partners.
 */
public class PrebiddingManager {
    private static final String LOG_TAG = PrebiddingManager.class.getSimpleName();
    /**
     * The overall wait for all partners. The clock starts when the waiting task begins running,
     * not when fetchDemandForPartners is called.
     */
    private static final long TIMEOUT_MS = 5000; // 5 seconds timeout
    
    private final PrebidResult mBidResult;
    /**
     * The fetch tasks and the waiting task share this pool, which adds threads as needed. The
     * waiter holds one thread for up to TIMEOUT_MS.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public PrebiddingManager() {
        this(null);
    }

    public PrebiddingManager(PrebidResult bidResult) {
        this.mBidResult = bidResult != null ? bidResult : new PrebidResult();
    }

    /**
     * A cached result or error in the shared PrebidResult means this bidder is not requested
     * again. The result is checked first.
     */
    private boolean shouldSkipDemandFetchForBidderType(BidderType bidderType) {
        PrebidResult.PrebidError cachedError = mBidResult.getErrorForBidder(bidderType);
        Object cachedResult = mBidResult.getResultForBidder(bidderType);

        if (cachedResult != null) {
            AdLog.d(LOG_TAG, bidderType + " (singleRequestMode) using cached prebid result, skipping demand fetch");
            return true;
        }
        if (cachedError != null) {
            AdLog.d(LOG_TAG, bidderType + " (singleRequestMode) using cached prebid error, skipping demand fetch");
            return true;
        }

        return false;
    }

    /**
     * Fetches demand from multiple partners concurrently.
     * Results are delivered asynchronously through the completion handler.
     * 
     * @param demandPartners List of partners to fetch demand from (can be null or empty)
     * @param biddingController The controller that manages demand fetching for all partners
     * @param completion Completion handler called with results or errors
     */
    public void fetchDemandForPartners(List<PrebiddingDemandPartner> demandPartners,
                                       PrebiddingController biddingController,
                                       BiddingManagerCompletion completion) {
        // In these early returns, completion runs synchronously on the caller's thread and must
        // not be null.
        if (biddingController == null) {
            completion.onComplete(new PrebidResult(), new PrebidResult.PrebidderError("BiddingController is null"));
            return;
        }

        if (demandPartners == null || demandPartners.isEmpty()) {
            AdLog.d(LOG_TAG, "No demand partners provided to fetchDemandForPartners.");
            // Return empty result instead of error - an empty partner list is valid
            completion.onComplete(new PrebidResult(), null);
            return;
        }
        
        // Filter out null partners to avoid NPE and count actual partners
        List<PrebiddingDemandPartner> validPartners = new ArrayList<>();
        for (PrebiddingDemandPartner partner : demandPartners) {
            if (partner != null) {
                validPartners.add(partner);
            }
        }

        // If all partners were null, return success with empty result
        if (validPartners.isEmpty()) {
            AdLog.d(LOG_TAG, "All demand partners provided were null.");
            completion.onComplete(new PrebidResult(), null);
            return;
        }

        // Counts every valid partner. Skipped partners count down at once, so the latch can still
        // reach zero.
        final CountDownLatch latch = new CountDownLatch(validPartners.size());
        DemandPartnerContext demandPartnerContext = biddingController.getDemandPartnerContext();
        // Each fetch round keeps its own timeout flag. While it is true, late callbacks of this
        // round record nothing.
        final AtomicBoolean demandFetchTimedOut = new AtomicBoolean();

        // Fetch demand from each valid partner
        for (PrebiddingDemandPartner partner : validPartners) {
            if (shouldSkipDemandFetchForBidderType(partner.getBidderType())) {
                latch.countDown();
                continue;
            }

            mExecutor.submit(() -> {
            
                // The ad unit id is reported only for AppLovin mediators, otherwise an empty
                // string.
                String adUnitId = demandPartnerContext.getMediatorType().isAppLovin() ? demandPartnerContext.getAdUnitId() : "";

                demandPartnerContext.getReportService().reportPrebidRequest(demandPartnerContext.getAdSlotName(),
                        demandPartnerContext.getImpressionId(),
                        demandPartnerContext.getLineItemId(), adUnitId, partner.getBidderType().getNetworkName());

                // Only the first callback from a partner counts. A second one cannot count down
                // the latch on behalf of another partner.
                AtomicBoolean callbackHandled = new AtomicBoolean(false);

                biddingController.fetchDemandForPartner(
                    partner, 
                    new PrebiddingController.FetchDemandCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                if (callbackHandled.getAndSet(true)) {
                                    return;
                                }
                                
                                // After a timeout, late responses are neither reported nor stored,
                                // but they still count down the latch.
                                if (!demandFetchTimedOut.get()) {
                                    if (result != null) {
                                        demandPartnerContext.getReportService().reportPrebidResponseSuccess(demandPartnerContext.getAdSlotName(),
                                                demandPartnerContext.getImpressionId(), partner.getBidderType().getNetworkName());
                                        mBidResult.addResultForBidder(partner.getBidderType(), result);
                                    } else {
                                        PrebidResult.PrebidderError error = new PrebidResult.PrebidderError("Empty bid result");
                                        demandPartnerContext.getReportService().reportPrebidResponseFailure(demandPartnerContext.getAdSlotName(),
                                                demandPartnerContext.getImpressionId(), partner.getBidderType().getNetworkName(), error.getErrorMessage());
                                        mBidResult.addErrorForBidder(partner.getBidderType(), error);
                                    }
                                }
                                latch.countDown();
                            }

                            @Override
                            public void onFailure(PrebidResult.PrebidError error) {
                                if (callbackHandled.getAndSet(true)) {
                                    return;
                                }
                                
                                // A null error stores and reports nothing, yet it still releases
                                // the latch.
                                if (!demandFetchTimedOut.get() && error != null) {
                                    demandPartnerContext.getReportService().reportPrebidResponseFailure(demandPartnerContext.getAdSlotName(),
                                            demandPartnerContext.getImpressionId(), partner.getBidderType().getNetworkName(), error.getErrorMessage());
                                    mBidResult.addErrorForBidder(partner.getBidderType(), error);
                                }
                                latch.countDown();
                            }
                        }
                );
            });
        }

        // Wait for all requests to complete or timeout
        mExecutor.submit(() -> {
            PrebidResult.PrebidderError timeoutError = null;
            try {
                // The waiting task is queued after the fetch tasks and gets a pool thread of its
                // own.
                boolean completed = latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
                // Set before the timeout reports, so callbacks arriving from now on stop writing
                // results.
                demandFetchTimedOut.set(!completed);
                
                if (demandFetchTimedOut.get()) {
                    // Partners with neither a result nor an error get a "Timeout" failure report.
                    // Cached partners already have one of these, so they are not reported again.
                    for (PrebiddingDemandPartner partner : (validPartners)) {
                        if (mBidResult.getErrorForBidder(partner.getBidderType()) == null &&
                                mBidResult.getResultForBidder(partner.getBidderType()) == null) {
                                demandPartnerContext.getReportService().reportPrebidResponseFailure(demandPartnerContext.getAdSlotName(),
                                        demandPartnerContext.getImpressionId(), partner.getBidderType().getNetworkName(), "Timeout");
                        }
                    }
                    timeoutError = new PrebidResult.PrebidderError("Timeout occurred while waiting for demand partners");
                }
                else if (mBidResult.hasErrors()) {
                    timeoutError = new PrebidResult.PrebidderError("At least one demand partner returned an error");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
                AdLog.d(LOG_TAG, "Thread was interrupted while waiting: " + e.getMessage());
                timeoutError = new PrebidResult.PrebidderError("Thread was interrupted during demand fetching");
            }

            // Always runs before completion, on an executor thread, with the shared result, even
            // after a timeout or error.
            biddingController.processResult(mBidResult);
            completion.onComplete(mBidResult, timeoutError);
        });
    }

    public interface BiddingManagerCompletion {
        void onComplete(PrebidResult finalResult, PrebidResult.PrebidderError error);
    }

    /**
     * Returns the live shared object, not a copy.
     */
    PrebidResult getBidResult() {
        return mBidResult;
    }

    /**
     * Shuts down the executor service. Call this when the manager is no longer needed.
     */
    public void shutdown() {
        // Already queued tasks still run. Later fetch submissions are rejected by the executor.
        mExecutor.shutdown();
    }
}
