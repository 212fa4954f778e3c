/*
 * Drives uploads through a Handler on the given looper. Every state change and every upload runs
 * as a posted task, so mPaused, mShutdown and the single mUploadRunnable are only touched on that
 * looper's thread. upload drains local storage batch by batch through the remote service, then
 * schedules itself again. A refused batch goes to keepForRetry, which splits it into dropped and
 * kept events.
 */
package com.meldelix.sdk.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends stored events to the server in batches of {@code eventRecordMax}, on the report
 * service's looper: at once when asked, and then every {@code eventRetryInterval} seconds while
 * that is above 0. A batch the server refuses stays stored for the next round; an event tried
 * {@code eventRetryLimit} times is dropped (a limit of 0 keeps it until it is sent).
 */
public class AdEventUploader {
    private static final String LOG_TAG = AdEventUploader.class.getSimpleName();

    private final AdRemoteService mRemoteService;
    private final AdLocalStorage mLocalStorage;
    private final AdConfiguration mConfiguration;
    private final Handler mHandler;
    private boolean mPaused;
    private boolean mShutdown;

    private final Runnable mUploadRunnable = new Runnable() {
        @Override
        public void run() {
            upload();
        }
    };

    public AdEventUploader(AdRemoteService remoteService, AdLocalStorage localStorage,
                           AdConfiguration configuration, Looper looper) {
        mRemoteService = remoteService;
        mLocalStorage = localStorage;
        mConfiguration = configuration;
        mHandler = new Handler(looper);
    }

    public void sendEventsImmediately() {
        // Removing before posting leaves at most one upload queued, even when calls arrive in
        // bursts.
        mHandler.removeCallbacks(mUploadRunnable);
        mHandler.post(mUploadRunnable);
    }

    public void pause() {
        // Because pause is posted, an upload queued before it still runs first; only later ones
        // are cancelled.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPaused = true;
                mHandler.removeCallbacks(mUploadRunnable);
            }
        });
    }

    public void resume() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPaused = false;
            }
        });
        // The flag is cleared in a task posted ahead of the upload, so the upload finds mPaused
        // false.
        sendEventsImmediately();
    }

    public void shutdown() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // resume clears only mPaused, so once this runs every later upload returns at
                // once.
                mShutdown = true;
                mHandler.removeCallbacks(mUploadRunnable);
            }
        });
    }

    private void upload() {
        if (mPaused || mShutdown) {
            return;
        }
        uploadStoredEvents();
        long intervalSeconds = mConfiguration.getEventRetryInterval();
        if (intervalSeconds > 0) {
            mHandler.removeCallbacks(mUploadRunnable);
            // An interval of 30 schedules the next round 30000 ms later. Removing first stops an
            // immediate send from leaving a second timer pending.
            mHandler.postDelayed(mUploadRunnable, intervalSeconds * 1000L);
        }
    }

    private void uploadStoredEvents() {
        // Without the floor, a configured 0 would fetch nothing and end every round at once.
        int batchSize = Math.max(1, mConfiguration.getEventRecordMax());
        while (true) {
            List<AdEvent> events = mLocalStorage.getEvents(batchSize);
            if (events.isEmpty()) {
                return;
            }
            for (AdEvent event : events) {
                // The count rises before the upload is attempted, so a refused attempt still
                // counts toward the retry limit.
                event.incrementAttemptCount();
            }
            if (mRemoteService.uploadEvents(events)) {
                mLocalStorage.removeEvents(events);
                // A short batch means storage is empty. With a batch size of 50 and 120 stored
                // events, the loop sends 50, 50 and then 20 and stops.
                if (events.size() < batchSize) {
                    return;
                }
                continue;
            }
            // After a refusal the round ends; events not yet fetched wait for the next round.
            keepForRetry(events);
            return;
        }
    }

    private void keepForRetry(List<AdEvent> events) {
        int retryLimit = mConfiguration.getEventRetryLimit();
        List<AdEvent> dropped = new ArrayList<>();
        List<AdEvent> kept = new ArrayList<>();
        for (AdEvent event : events) {
            // With a limit of 3, an event is dropped when its third attempt fails.
            if (retryLimit > 0 && event.getAttemptCount() >= retryLimit) {
                dropped.add(event);
            } else {
                kept.add(event);
            }
        }
        if (!dropped.isEmpty()) {
            AdLog.w(LOG_TAG, "Dropping " + dropped.size() + " events after " + retryLimit + " attempts");
            mLocalStorage.removeEvents(dropped);
        }
        // Kept events are written back so that their new attempt counts persist.
        mLocalStorage.updateEvents(kept);
    }
}
