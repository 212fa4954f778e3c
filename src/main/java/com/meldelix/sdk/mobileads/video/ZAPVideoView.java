/*
 * Wraps a centred VideoView and forwards its prepared, completion and error events to the
 * delegate. start posts a token runnable that reads the position every 250 ms, turns it into a
 * quartile from 0 to 3, and reports each newly passed quartile in order. Completion adds quartile
 * 4. Only the current token reposts itself, and stopProgress clears it, so pause, stop, error and
 * completion all end the polling. mLastQuartile, shared by polling and completion, keeps each
 * quartile number to a single report.
 */
package com.meldelix.sdk.mobileads.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.RelativeLayout;
import android.widget.VideoView;

/**
 * Plays one video centred in its layout and tells its delegate how far it got. Progress is polled
 * while playing; each quartile is reported once.
 */
public class ZAPVideoView extends RelativeLayout {

    /**
     * Poll period in milliseconds, so four position checks a second.
     */
    private static final int PROGRESS_INTERVAL_MS = 250;

    /**
     * A VideoView that remembers whether it was paused.
     */
    protected static class PausableVideoView extends VideoView {
        private boolean mPaused;

        public PausableVideoView(Context context) {
            super(context);
        }

        @Override
        public void start() {
            mPaused = false;
            super.start();
        }

        @Override
        public void pause() {
            mPaused = true;
            super.pause();
        }

        public boolean isPaused() {
            return mPaused;
        }
    }

    protected ZAPVideoViewDelegate mDelegate;
    protected final PausableVideoView mVideoView;

    private Runnable mProgressToken;
    /**
     * Highest quartile reported so far. -1 means none, so a first poll at position 0 reports
     * quartile 0.
     */
    private int mLastQuartile = -1;
    /**
     * Set only by completion. stop reads it to decide whether to report an early stop.
     */
    private boolean mCompleted;

    public ZAPVideoView(Context context, ZAPVideoViewDelegate delegate, Uri videoUri) {
        super(context);
        mDelegate = delegate;
        mVideoView = new PausableVideoView(context);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mVideoView, params);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                onVideoLoad();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onVideoCompleted();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                stopProgress();
                if (mDelegate != null) {
                    mDelegate.onVideoFailedToLoad(ZAPVideoView.this);
                }
                // Returning true marks the error handled, so VideoView does not also call the
                // completion listener or show its own error dialog.
                return true;
            }
        });
        mVideoView.setVideoURI(videoUri);
    }

    protected void onVideoLoad() {
        if (mDelegate != null) {
            mDelegate.onVideoDidLoad(this);
        }
    }

    protected void onVideoCompleted() {
        mCompleted = true;
        stopProgress();
        // Since reportQuartile only moves upward, a video that finishes before polling saw
        // quartiles 0 to 3 reports only 4.
        reportQuartile(4);
        if (mDelegate != null) {
            mDelegate.onVideoDidComplete(this);
        }
    }

    /**
     * Reports the quartiles passed at this position, then polls again while the same token is
     * current.
     */
    protected void onVideoProgress(Runnable completionToken, int currentPosition) {
        int duration = mVideoView.getDuration();
        // Before the duration is known, the quartile step is skipped but polling continues.
        if (duration > 0) {
            // Duration 10000 and position 5200 give 20800 / 10000 = 2. With mLastQuartile -1, the
            // loop reports 0, 1 and 2. At the end, 4 is capped to 3, leaving 4 for completion. The
            // long cast keeps position * 4 from overflowing int.
            int quartile = Math.min(3, (int) ((long) currentPosition * 4 / duration));
            for (int q = mLastQuartile + 1; q <= quartile; q++) {
                reportQuartile(q);
            }
        }
        // A token that stopProgress cleared, or a later start replaced, does not repost, so that
        // loop ends here.
        if (completionToken == mProgressToken) {
            postDelayed(completionToken, PROGRESS_INTERVAL_MS);
        }
    }

    private void reportQuartile(int quartile) {
        // Ignoring a quartile at or below the last one keeps reports increasing and each one
        // single.
        if (quartile > mLastQuartile) {
            mLastQuartile = quartile;
            if (mDelegate != null) {
                mDelegate.videoReportQuartile(quartile);
            }
        }
    }

    private void stopProgress() {
        if (mProgressToken != null) {
            removeCallbacks(mProgressToken);
            mProgressToken = null;
        }
    }

    public void start() {
        mVideoView.start();
        // Cancels any earlier loop first, so repeated start calls never leave two loops polling.
        stopProgress();
        final Runnable token = new Runnable() {
            @Override
            public void run() {
                onVideoProgress(this, mVideoView.getCurrentPosition());
            }
        };
        mProgressToken = token;
        // The first poll runs as soon as the view's queue reaches it, then every 250 ms.
        post(token);
    }

    public void pause() {
        // Polling stops before the pause. A later start begins a new loop, and because
        // mLastQuartile is kept, no quartile is reported twice.
        stopProgress();
        mVideoView.pause();
    }

    /**
     * Stops playback; a stop before the end is reported with the duration and the position reached.
     */
    public void stop() {
        stopProgress();
        // Only a stop before completion is reported. Duration and position are read here, before
        // stopPlayback releases the player.
        if (!mCompleted && mDelegate != null) {
            mDelegate.videoReportStop(mVideoView.getDuration(), mVideoView.getCurrentPosition());
        }
        mVideoView.stopPlayback();
    }
}
