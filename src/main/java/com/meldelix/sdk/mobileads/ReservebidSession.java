/*
 * Manages one delayed reserve-bid load for one slot and impression. schedule registers the ad unit
 * in a process-wide map, reports the scheduling, and queues a task to run after the configured
 * delay. When that task runs, it reports the attempt, records when the load starts and asks the
 * creative adapter to load at the incremented bid floor. cancel, onLoadComplete, isFinished and
 * calculateLoadTime read or change the state that schedule and its task leave behind. Because the
 * flags and the future are written from the executor thread, they are volatile.
 */
package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ReservebidSession {
    private static final String LOG_TAG = ReservebidSession.class.getSimpleName();
    /**
     * Maps each ad unit ID to the slot name that first registered it. The map is static, so it is
     * shared by every session in the process.
     */
    private static final ConcurrentHashMap<String, String> sActiveAdUnits = new ConcurrentHashMap<>();
    private final ReservebidCreativeAdapter mCreativeAdapter;
    private final String mImpressionId;
    private final double mPrimaryCpm;
    private final String mReservebidAdUnitId;
    private final long mReservebidTimeout;
    private final String mSlotName;
    private final String mIncrementedBidfloor;
    private volatile long mAttemptStartTime;
    private volatile ScheduledFuture<?> mScheduledFuture;
    private volatile boolean mLoadCompleted;
    private volatile boolean mLoadDispatched;

    ReservebidSession(ReservebidCreativeAdapter adapter, double primaryCpm, String slotName, String impressionId, ReservebidConfiguration.ReservebidEligibilityResult decision) {
        this.mCreativeAdapter = adapter;
        this.mPrimaryCpm = primaryCpm;
        this.mSlotName = slotName;
        this.mImpressionId = impressionId;
        this.mIncrementedBidfloor = decision.incrementedBidfloor;
        this.mReservebidAdUnitId = decision.adUnitId;
        this.mReservebidTimeout = decision.timeDelayMs;
    }

    static void addActiveAdUnit(String adUnitId, String slotName) {
        if (!TextUtils.isEmpty(adUnitId) && !TextUtils.isEmpty(slotName)) {
            // putIfAbsent keeps the first slot name, so a second session on the same ad unit does
            // not overwrite the first registration.
            sActiveAdUnits.putIfAbsent(adUnitId, slotName);
        }
    }

    static void clearActiveAdUnits() {
        sActiveAdUnits.clear();
    }

    static String getActiveSlotName(String adUnitId) {
        return sActiveAdUnits.get(adUnitId);
    }

    /**
     * Returns -1 until the scheduled task has run and recorded a start time. After that it returns
     * the milliseconds elapsed since the load began.
     */
    long calculateLoadTime() {
        if (this.mAttemptStartTime == 0) {
            return -1L;
        }
        return System.currentTimeMillis() - this.mAttemptStartTime;
    }

    void cancel() {
        // The entry is removed by ad unit ID alone, even if another session's slot name was
        // registered for that ad unit. cancel(true) interrupts the task if it is mid-run and has
        // no effect once the task has finished.
        sActiveAdUnits.remove(this.mReservebidAdUnitId);
        ScheduledFuture<?> sf = this.mScheduledFuture;
        if (sf != null) {
            sf.cancel(true);
        }
    }

    String getReservebidAdUnitId() {
        return this.mReservebidAdUnitId;
    }

    /**
     * A session that was never scheduled counts as finished. Once the future is done or cancelled,
     * the session is finished if the load was never dispatched or if onLoadComplete has been
     * called. While the delay is still pending, it is not finished.
     */
    boolean isFinished() {
        ScheduledFuture<?> sf = this.mScheduledFuture;
        if (sf == null) {
            return true;
        }
        if (sf.isDone() || sf.isCancelled()) {
            return !this.mLoadDispatched || this.mLoadCompleted;
        }
        return false;
    }

    void onLoadComplete() {
        this.mLoadCompleted = true;
    }

    void schedule(ScheduledThreadPoolExecutor scheduledThreadPoolExecutor, final AdReportService adReportService) {
        // Registration happens before the task is queued, so getActiveSlotName can resolve this ad
        // unit for the whole waiting period.
        addActiveAdUnit(this.mReservebidAdUnitId, this.mSlotName);
        adReportService.reportReservebidScheduled(this.mSlotName, this.mImpressionId, this.mCreativeAdapter.getCreativeId(), this.mCreativeAdapter.getAdGroupId(), this.mCreativeAdapter.getNetworkLineItemName(), this.mCreativeAdapter.getNetworkType(), this.mReservebidAdUnitId, this.mReservebidTimeout, this.mPrimaryCpm, this.mIncrementedBidfloor);
        this.mScheduledFuture = scheduledThreadPoolExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                adReportService.reportReservebidAttempt(ReservebidSession.this.mSlotName, ReservebidSession.this.mImpressionId, ReservebidSession.this.mCreativeAdapter.getCreativeId(), ReservebidSession.this.mCreativeAdapter.getAdGroupId(), ReservebidSession.this.mCreativeAdapter.getNetworkLineItemName(), ReservebidSession.this.mCreativeAdapter.getNetworkType(), ReservebidSession.this.mReservebidAdUnitId, ReservebidSession.this.mReservebidTimeout, ReservebidSession.this.mPrimaryCpm, ReservebidSession.this.mIncrementedBidfloor);
                // The start time is recorded and the dispatch flag set before the load call.
                // calculateLoadTime and isFinished therefore already reflect an in-flight load if
                // the adapter completes synchronously.
                ReservebidSession.this.mAttemptStartTime = System.currentTimeMillis();
                ReservebidSession.this.mLoadDispatched = true;
                ReservebidSession.this.mCreativeAdapter.loadReservebidAd(ReservebidSession.this.mIncrementedBidfloor);
            }
        }, this.mReservebidTimeout, TimeUnit.MILLISECONDS);
    }
}
