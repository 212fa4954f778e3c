/*
 * Keeps one process-wide tracker that records, per ad slot type, a rolling window of recent CPMs,
 * a matching window of winning bidfloors, and an impression count, then forwards each impression
 * to a delegate. Each send call first updates these demand parameters on the caller's thread when
 * the impression is not reportable with ZIG, all under one lock. It then always queues
 * triggerClientWithIlrd on the shared thread pool. The delegate set by initialize receives the
 * callbacks; until it is set, impressions are built but dropped. Readers get copies of the
 * windows, taken under the same lock.
 */
package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.model.LineItem.AdSlotType;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MeldelixAdsImpressionTracker {

    private static final String LOG_TAG = MeldelixAdsImpressionTracker.class.getSimpleName();
    /**
     * Compared case-insensitively with the impression's provider id to decide whether
     * didTrackImpression fires as well as didTrackImpressionData.
     */
    private static final String FIRST_PARTY_PROVIDER_ID = "meldelix";

    /**
     * Recorded when the bidfloor string is empty or fails to parse, so each accepted impression
     * still adds exactly one bidfloor entry.
     */
    private static final double BIDFLOOR_SENTINEL = -1.00d;
    /**
     * Recorded instead of the CPM when a positive revenue gives a CPM that is not above zero after
     * two-place rounding, e.g. revenue 0.000004 gives 0.004, which becomes 0.00 and is stored as
     * 0.01.
     */
    private static final double LOWEST_REPORTABLE_CPM = 0.01d;

    private static final MeldelixAdsImpressionTracker INSTANCE = new MeldelixAdsImpressionTracker();

    /**
     * Null until initialize is called; while null, triggerClientWithIlrd notifies nobody.
     */
    private AdsDelegate mDelegate;
    /**
     * One lock guards all three maps together. The concurrent maps alone would not keep an add and
     * its cap check atomic, and the LinkedLists inside them have no locking of their own.
     */
    private final Object mDemandParametersLock = new Object();

    // Holders for variation of demand parameters
    private final Map<AdSlotType, LinkedList<Double>> mLastNLoadedCpmsByAdSlotType = new ConcurrentHashMap<>();
    /**
     * Number of accepted impressions per slot type, counted from zero on first use and reset only
     * by clearDemandParameters.
     */
    private final Map<AdSlotType, AtomicInteger> mImpressionDepthByAdSlotType = new ConcurrentHashMap<>();
    /**
     * Bidfloors of the winning line items, oldest at the head, capped by the same configuration
     * value as the CPM window.
     */
    private final Map<AdSlotType, LinkedList<Double>> mLastNLoadedBidfloorsByAdSlotType = new ConcurrentHashMap<>();

    /**
     * Private constructor so getInstance's eager instance is the only one.
     */
    private MeldelixAdsImpressionTracker(){}

    public static MeldelixAdsImpressionTracker getInstance(){
        return INSTANCE;
    }

    /**
     * Evaluates whether demand parameters should be clobbered with the given revenue data
     *
     * @param revenue Revenue information
     * @return True if impression depth, last loaded CPMS, and bidfloors should be updated.
     */
    private boolean shouldUpdateDemandParameters(Double revenue) {
        // Zero, negative and values rejected by isDoubleValid are all ignored, so only positive
        // revenue changes the windows, the depth or the stored CPM.
        return ZMobileAdUtils.isDoubleValid(revenue) && revenue > 0d;
    }

    /**
     * Updates demand parameters if applicable
     *
     * @param revenue              Revenue to track
     * @param adSlotType           Ad slot type from which revenue was tracked
     * @param clientStorage        Reference to the adengine client storage instance
     * @param lineItemIdAndVersion Bidfloor of the winning line item, as a string
     */
    private void updateDemandParameters(final Double revenue,
                                        final AdSlotType adSlotType,
                                        final AdEngineClientStorage clientStorage,
                                        final String lineItemIdAndVersion) {
        // A null slot type or non-positive revenue skips every update, including the bidfloor
        // window and client storage.
        if (adSlotType == null || !shouldUpdateDemandParameters(revenue)) {
            return;
        }

        // The bidfloor, CPM, depth and stored CPM change as one step, so a reader under the same
        // lock never sees one window updated without the others.
        synchronized (mDemandParametersLock) {
            // lineItemIdAndVersion is parsed here as the numeric bidfloor, not as an id.
            addLastBidfloorForAdType(adSlotType, lineItemIdAndVersion);

            // Last loaded CPMS
            LinkedList<Double> lastLoadedCpms = mLastNLoadedCpmsByAdSlotType.get(adSlotType);
            if (lastLoadedCpms == null) {
                lastLoadedCpms = new LinkedList<>();
                mLastNLoadedCpmsByAdSlotType.put(adSlotType, lastLoadedCpms);
            }

            // Store revenue as CPMS value
            final double revenueInDollars = ZMobileAdUtils.roundToTwoDecimalPlacesDefaultZero(revenue * 1000d);

            lastLoadedCpms.add(revenueInDollars > 0d ? revenueInDollars : LOWEST_REPORTABLE_CPM);
            // The cap is checked after the add and pops one head entry, so with cap 3 the list
            // [a,b,c] plus d becomes [b,c,d]. If the cap is lowered later, the list shrinks by
            // only one per impression.
            if (lastLoadedCpms.size() > BidfloorEosParametersConfiguration.getInstance().getLastLoadedCpmsCap()) {
                lastLoadedCpms.pop();
            }


            // The counter is created lazily at zero, so the first impression for a slot type makes
            // its depth 1.
            AtomicInteger impressionDepth = mImpressionDepthByAdSlotType.get(adSlotType);
            if (impressionDepth == null) {
                impressionDepth = new AtomicInteger(0);
                mImpressionDepthByAdSlotType.put(adSlotType, impressionDepth);
            }

            // Impression depth
            impressionDepth.incrementAndGet();

            // Store CPM when persistence values are present
            storeCpmForAdType(revenue, adSlotType, clientStorage);
        }
    }

    /**
     * Takes no lock itself; updateDemandParameters calls it while holding mDemandParametersLock.
     */
    void addLastBidfloorForAdType(final AdSlotType adSlotType, final String lineItemIdAndVersion) {
        // Parse winning line item bidfloor and push onto a store of the last N bidfloors
        if (adSlotType != null) {
            LinkedList<Double> lastLoadedBidfloors = mLastNLoadedBidfloorsByAdSlotType.get(adSlotType);
            if (lastLoadedBidfloors == null) {
                lastLoadedBidfloors = new LinkedList<>();
                mLastNLoadedBidfloorsByAdSlotType.put(adSlotType, lastLoadedBidfloors);
            }

            // Parse and push bidfloor onto ring buffer
            if (TextUtils.isEmpty(lineItemIdAndVersion)) {
                // Line items that have no bidfloor assigned are recorded with the sentinel bidfloor
                lastLoadedBidfloors.add(BIDFLOOR_SENTINEL);
            } else {
                try {
                    // A string such as "1.25" is stored rounded to two places; a non-numeric
                    // string falls into the catch and records the sentinel.
                    final double bidfloor = Double.parseDouble(lineItemIdAndVersion);
                    lastLoadedBidfloors.add(ZMobileAdUtils.roundToTwoDecimalPlacesDefaultNull(bidfloor));
                } catch (NumberFormatException numberFormatException) {
                    AdLog.d(LOG_TAG, "Failed to parse bidfloor string: " +
                            lineItemIdAndVersion + ", appending default value instead: " + numberFormatException.getMessage());
                    lastLoadedBidfloors.add(BIDFLOOR_SENTINEL);
                }
            }

            // Cap bidfloors stored
            if (lastLoadedBidfloors.size() > BidfloorEosParametersConfiguration.getInstance().getLastLoadedCpmsCap()) {
                // The same one-pop-after-add rule as the CPM window keeps both windows at the same
                // maximum length.
                lastLoadedBidfloors.pop();
            }
        }
    }

    /**
     * Afterwards getImpressionDepth returns 0 and both list getters return null until the next
     * accepted impression.
     */
    void clearDemandParameters() {
        synchronized (mDemandParametersLock) {
            mLastNLoadedCpmsByAdSlotType.clear();
            mImpressionDepthByAdSlotType.clear();
            mLastNLoadedBidfloorsByAdSlotType.clear();
        }
    }

    /**
     * No null check here, and ConcurrentHashMap.get throws NullPointerException for a null key. A
     * slot type with no accepted impression yet returns 0.
     */
    public int getImpressionDepth(final AdSlotType adSlotType) {
        synchronized (mDemandParametersLock) {
            final AtomicInteger impressionDepth = mImpressionDepthByAdSlotType.get(adSlotType);
            return impressionDepth == null ? 0 : impressionDepth.get();
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while later impressions keep
     * writing. Returns null for a null type or a type with no entries yet.
     */
    public List<Double> getLastNLoadedBidfloors(final AdSlotType adSlotType) {
        if (adSlotType == null) {
            return null;
        }
        synchronized (mDemandParametersLock) {
            if (mLastNLoadedBidfloorsByAdSlotType.containsKey(adSlotType)) {
                return new LinkedList<>(mLastNLoadedBidfloorsByAdSlotType.get(adSlotType));
            }
        }
        return null;
    }

    /**
     * Returns a copy taken under the lock, or null when no CPM has been recorded;
     * ConcurrentHashMap.containsKey throws on a null type.
     */
    public List<Double> getLastNLoadedCpms(AdSlotType adSlotType) {
        synchronized (mDemandParametersLock) {
            if (mLastNLoadedCpmsByAdSlotType.containsKey(adSlotType)) {
                return new LinkedList<>(mLastNLoadedCpmsByAdSlotType.get(adSlotType));
            }
        }
        return null;
    }


    public void initialize(final AdsDelegate delegate) {
        this.mDelegate = delegate;
    }

    /**
     * Passes null storage and a null bidfloor string, so no CPM is persisted and the sentinel
     * bidfloor is recorded.
     */
    public void send(final Double revenue,
                     final String precision,
                     final String publisherId,
                     final AdImpressionDetails impressionDetails,
                     final boolean isReportableWithZIG) {
        send(revenue, precision, publisherId, impressionDetails,
                isReportableWithZIG, null, null);
    }

    public void send(final Double revenue,
                     final String precision,
                     final String publisherId,
                     final AdImpressionDetails impressionDetails,
                     final boolean isReportableWithZIG,
                     final AdEngineClientStorage clientStorage) {
        send(revenue, precision, publisherId, impressionDetails,
                isReportableWithZIG, clientStorage, null);
    }

    /**
     * Demand parameters change synchronously before the notification is queued, so a getter called
     * right after send already sees this impression. ZIG-reportable impressions skip the update
     * but are still forwarded. impressionDetails is dereferenced on both paths.
     */
    public void send(final Double revenue,
                     final String precision,
                     final String publisherId,
                     final AdImpressionDetails impressionDetails,
                     final boolean isReportableWithZIG,
                     final AdEngineClientStorage clientStorage,
                     final String lineItemIdAndVersion) {
        if (!isReportableWithZIG) {
            updateDemandParameters(revenue, impressionDetails.getSlotType(), clientStorage, lineItemIdAndVersion);
        }

        // Delegate callbacks therefore run on a pool thread, not on the caller's thread.
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                triggerClientWithIlrd(revenue, precision, publisherId, impressionDetails);
            }
        });
    }

    /**
     * Uses the same times-1000 rounding as the CPM window but without the 0.01 floor, so a tiny
     * revenue is stored as "0.0".
     */
    protected void storeCpmForAdType(final Double revenue,
                                     final AdSlotType adSlotType,
                                     final AdEngineClientStorage clientStorage) {
        if (revenue != null && adSlotType != null && clientStorage != null) {
            clientStorage.setLastImpressionCpmForAdType(adSlotType, Double.toString(ZMobileAdUtils.roundToTwoDecimalPlacesDefaultZero(revenue * 1000d)));
        }
    }

    /**
     * A first-party impression gets didTrackImpression and then didTrackImpressionData; every
     * other provider gets only didTrackImpressionData.
     */
    public void triggerClientWithIlrd(final Double revenue,
                                      final String precision,
                                      final String publisherId,
                                      final AdImpressionDetails impressionDetails) {
        MeldelixImpressionData meldelixImpressionData = new MeldelixImpressionData(revenue, precision, publisherId,
                impressionDetails);
        if (mDelegate != null) {
            if (FIRST_PARTY_PROVIDER_ID.equalsIgnoreCase(impressionDetails.getProviderId())) {
                mDelegate.didTrackImpression(meldelixImpressionData);
            }
            mDelegate.didTrackImpressionData(meldelixImpressionData);
        }
    }
}
