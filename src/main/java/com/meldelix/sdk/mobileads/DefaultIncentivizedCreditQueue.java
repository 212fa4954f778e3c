/*
 * Keeps granted credits in a list guarded by the instance lock and drives re-notification from one
 * shared runnable on the main looper. addCredit stores a credit, notifies the delegate at once and
 * schedules the runnable. Each run notifies again every credit still under the limit, then
 * schedules itself again. onCreditProcessed removes credits by impression id and cancels the
 * runnable once the list is empty. pause cancels the timer and resume restarts it; credits reach
 * the pending storage only after start.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.adengine.PendingCreditStorage;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Hands each granted credit to the game (AdsDelegate.processCredit) and, while the game has not
 * said it processed it, hands it again every {@code incentivizedCreditRetryInterval} seconds, at
 * most {@code incentivizedCreditRetryLimit} more times. Credits also go to the pending credit
 * storage, so ad requests tell the server about them until validation succeeds. Runs on the main
 * thread.
 */
public class DefaultIncentivizedCreditQueue implements IncentivizedCreditQueue {
    private static final String LOG_TAG = DefaultIncentivizedCreditQueue.class.getSimpleName();

    private final AdReportService mReportService;
    private final AdConfiguration mConfiguration;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one credit per impression id, because addCredit first removes any earlier one.
     */
    private final List<IncentivizedCredit> mCredits = new ArrayList<>();
    private AdsDelegate mDelegate;
    private Context mContext;
    private boolean mPaused;

    /**
     * A single shared instance, so one removeCallbacks call cancels every pending renotification.
     */
    private final Runnable mRenotifyRunnable = new Runnable() {
        @Override
        public void run() {
            renotify();
        }
    };

    public DefaultIncentivizedCreditQueue(AdReportService reportService, AdConfiguration configuration) {
        mReportService = reportService;
        mConfiguration = configuration;
    }

    @Override
    public synchronized void start(Context context, AdsDelegate delegate, ClientConfigOptions options) {
        mContext = context.getApplicationContext();
        mDelegate = delegate;
    }

    @Override
    public synchronized void setAdsDelegate(AdsDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public synchronized void pause() {
        mPaused = true;
        mHandler.removeCallbacks(mRenotifyRunnable);
    }

    @Override
    public synchronized void resume() {
        mPaused = false;
        scheduleRenotify();
    }

    @Override
    public synchronized void destroy() {
        mHandler.removeCallbacks(mRenotifyRunnable);
        mCredits.clear();
    }

    @Override
    public synchronized void addCredit(IncentivizedCredit credit) {
        if (credit == null) {
            return;
        }
        // A credit with the same impression id replaces the queued one.
        remove(credit.getImpressionId());
        mCredits.add(credit);
        // Before start there is no context, and the credit is kept only in memory.
        if (mContext != null) {
            PendingCreditStorage.getSharedStorage(mContext).addPendingCredit(credit);
        }
        notifyDelegate(credit);
        scheduleRenotify();
    }

    @Override
    public synchronized void onCreditProcessed(IncentivizedCredit credit) {
        if (credit == null) {
            return;
        }
        if (remove(credit.getImpressionId())) {
            // Reported only when a queued credit was found; an unknown or repeated call only logs.
            mReportService.reportIncentivizedCreditProcessed(credit.getAdSlotName(), credit.getImpressionId(), credit.getSurfaceName());
        } else {
            AdLog.w(LOG_TAG, "onCreditProcessed: no queued credit for impression " + credit.getImpressionId());
        }
        if (mCredits.isEmpty()) {
            mHandler.removeCallbacks(mRenotifyRunnable);
        }
    }

    private boolean remove(String impressionId) {
        boolean removed = false;
        for (Iterator<IncentivizedCredit> it = mCredits.iterator(); it.hasNext(); ) {
            IncentivizedCredit queued = it.next();
            // Credits with a null impression id never match, so they stay queued.
            if (queued.getImpressionId() != null && queued.getImpressionId().equals(impressionId)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private void notifyDelegate(IncentivizedCredit credit) {
        int count = credit.incrementNotificationCount();
        // The count includes the first notification. With a limit of 3, the fourth call has count
        // 4 and is flagged as at the limit. The count grows and the report is sent even without a
        // delegate.
        boolean atLimit = count > mConfiguration.getIncentivizedCreditRetryLimit();
        mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(), count, atLimit, mDelegate != null);
        if (mDelegate != null) {
            mDelegate.processCredit(credit);
        }
    }

    private synchronized void renotify() {
        int limit = mConfiguration.getIncentivizedCreditRetryLimit();
        // Iterates over a copy because processCredit may call onCreditProcessed on this thread.
        // That call re-enters the lock and removes from the list.
        for (IncentivizedCredit credit : new ArrayList<>(mCredits)) {
            // With a limit of 3, a credit is notified again at counts 1, 2 and 3, giving four
            // notifications in all; after that it is skipped.
            if (credit.getNotificationCount() <= limit) {
                notifyDelegate(credit);
            }
        }
        scheduleRenotify();
    }

    private void scheduleRenotify() {
        // Cancelling first keeps at most one runnable pending.
        mHandler.removeCallbacks(mRenotifyRunnable);
        long intervalSeconds = mConfiguration.getIncentivizedCreditRetryInterval();
        if (mPaused || intervalSeconds <= 0 || mCredits.isEmpty()) {
            return;
        }
        int limit = mConfiguration.getIncentivizedCreditRetryLimit();
        // Schedules only while some credit is still under the limit. Once every credit has reached
        // it, the timer stops, though the credits stay queued.
        for (IncentivizedCredit credit : mCredits) {
            if (credit.getNotificationCount() <= limit) {
                mHandler.postDelayed(mRenotifyRunnable, intervalSeconds * 1000L);
                return;
            }
        }
    }
}
