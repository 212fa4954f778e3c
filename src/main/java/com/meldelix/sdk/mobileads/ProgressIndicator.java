/*
 * Adds one indicator view to the parent in initialize, then keeps it current as update gets the
 * play position in milliseconds. The power bar's range is the duration, so a position maps
 * straight onto its progress. The timer shows the whole seconds left, rounded up. pause only stops
 * the spin; stop also hides the view.
 */
package com.meldelix.sdk.mobileads;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldelix.sdk.mobileads.model.AdContent;

/**
 * Shows how far a video has played, laid over the video: a power bar that fills up, or a timer
 * that counts down the seconds left next to a spinning circle. NONE shows nothing.
 */
class ProgressIndicator {

    private AdContent.ProgressType mProgressType = AdContent.ProgressType.NONE;
    private int mDurationMs;
    private View mIndicatorView;
    private ProgressBar mPowerBar;
    private TextView mTimerLabel;
    private View mTimerAnimationView;

    void initialize(ViewGroup parent, AdContent.ProgressType progressType, int durationMs) {
        // A null type is treated as NONE, which adds no view, so every later call does nothing.
        mProgressType = progressType != null ? progressType : AdContent.ProgressType.NONE;
        mDurationMs = durationMs;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (mProgressType) {
            case POWER_BAR:
                mIndicatorView = inflater.inflate(AdResource.layout.power_bar.id(parent.getContext()), parent, false);
                mPowerBar = (ProgressBar) mIndicatorView.findViewById(AdResource.id.powerBar.id(parent.getContext()));
                // At least 1, so a zero or negative duration still gives a valid range.
                mPowerBar.setMax(Math.max(durationMs, 1));
                mPowerBar.setProgress(0);
                parent.addView(mIndicatorView);
                break;
            case TIMER:
                mIndicatorView = inflater.inflate(AdResource.layout.timer.id(parent.getContext()), parent, false);
                mTimerLabel = (TextView) mIndicatorView.findViewById(AdResource.id.timerLabel.id(parent.getContext()));
                mTimerAnimationView = mIndicatorView.findViewById(AdResource.id.timerAnimationView.id(parent.getContext()));
                // Starts at the full duration; for example, 15000 ms shows 15.
                mTimerLabel.setText(String.valueOf(secondsLeft(0)));
                Animation rotation = AnimationUtils.loadAnimation(parent.getContext(),
                        AdResource.anim.timer_rotate.id(parent.getContext()));
                mTimerAnimationView.startAnimation(rotation);
                parent.addView(mIndicatorView);
                break;
            default:
                break;
        }
    }

    private int secondsLeft(int positionMs) {
        // Rounded up so the label reads 0 only at the end: 15000 - 14200 = 800 ms shows 1. A
        // position past the duration is clamped to 0.
        return (int) Math.ceil(Math.max(0, mDurationMs - positionMs) / 1000.0);
    }

    void update(int positionMs) {
        // The bar and the label are each updated only if initialize created them.
        if (mPowerBar != null) {
            mPowerBar.setProgress(positionMs);
        }
        if (mTimerLabel != null) {
            mTimerLabel.setText(String.valueOf(secondsLeft(positionMs)));
        }
    }

    void pause() {
        if (mTimerAnimationView != null) {
            mTimerAnimationView.clearAnimation();
        }
    }

    /**
     * The view is hidden, not removed, so it stays in the parent.
     */
    void stop() {
        pause();
        if (mIndicatorView != null) {
            mIndicatorView.setVisibility(View.GONE);
        }
    }
}
