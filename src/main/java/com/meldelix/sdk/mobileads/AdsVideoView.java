/*
 * A video view for ads that adds a progress indicator and, when enabled, a click-through button.
 * onVideoLoad sizes the indicator to the video's duration. If click-through is on, it also
 * inflates a hidden redirect button. A tap on the video fades that button in for three seconds,
 * and a tap on the button asks the delegate to redirect. Progress callbacks reach the indicator
 * only while the video plays. Pause, stop and completion are forwarded to the indicator after the
 * superclass has handled them.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.video.ZAPVideoView;
import com.meldelix.sdk.mobileads.video.ZAPVideoViewDelegate;

import io.embrace.android.embracesdk.internal.instrumentation.bytecode.OnClickBytecodeEntrypoint;

public class AdsVideoView extends ZAPVideoView {

    private static final String LOG_TAG = "AdsVideoView";
    /**
     * Milliseconds the redirect button stays visible after a tap on the video.
     */
    private final long CLICK_THROUGH_LENGTH = 3000;
    private final String mClickThroughMessage;
    private final boolean mClickThroughEnabled;
    private final ProgressIndicator mProgressIndicator = new ProgressIndicator();
    private final AdContent.ProgressType mProgressType;
    private RelativeLayout mButtonLayout;
    private Button mRedirectButton;

    public AdsVideoView(Context context, ZAPVideoViewDelegate delegate, Uri videoUri, AdContent.ProgressType progressType,
            boolean clickThroughEnabled, String clickThroughMessage) {
        super(context, delegate, videoUri);

        mProgressType = progressType;
        mClickThroughEnabled = clickThroughEnabled;
        mClickThroughMessage = clickThroughMessage;
    }

    /**
     * Called only from onVideoLoad and only when click-through is enabled. The layout is inflated
     * with attachToRoot false and then added with addView, so it becomes a child of this view. It
     * starts invisible and not clickable, so taps reach it only after the video has been tapped.
     */
    private void initializeButtonLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        mButtonLayout = (RelativeLayout) inflater.inflate(AdResource.layout.redirect.id(getContext()), this, false);
        mRedirectButton = (Button) mButtonLayout.findViewById(AdResource.id.redirectButton.id(getContext()));
        mRedirectButton.setText(mClickThroughMessage);
        mRedirectButton.setTextColor(Color.rgb(38, 70, 129));

        mButtonLayout.setVisibility(View.INVISIBLE);
        mButtonLayout.setClickable(false);
        addView(mButtonLayout);

        mRedirectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickBytecodeEntrypoint.onClick(v);
                // With no delegate, a tap on the button does nothing beyond the instrumentation
                // call.
                if (mDelegate != null) {
                    mDelegate.onRedirectRequested(AdsVideoView.this);
                }
            }
        });
    }

    @Override
    protected void onVideoCompleted() {
        super.onVideoCompleted();

        mProgressIndicator.stop();
    }

    @Override
    protected void onVideoLoad() {
        // The duration is read once at load, so the indicator is set up for the full length before
        // any progress update arrives.
        mProgressIndicator.initialize(this, mProgressType, mVideoView.getDuration());

        // The button and the video's click listener are set up before super.onVideoLoad runs.
        if (mClickThroughEnabled) {
            initializeButtonLayout();
            mVideoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClickBytecodeEntrypoint.onClick(v);
                    if (AdLog.isEnabled()) {
                        AdLog.i(LOG_TAG, "Mraid Video clicked.");
                    }
                    Animation animation = AnimationUtils.loadAnimation(getContext(),
                            AdResource.anim.fade_in.id(getContext()));
                    // Visibility and clickability change together, so the button can be pressed
                    // only while it is shown.
                    mButtonLayout.setVisibility(View.VISIBLE);
                    mButtonLayout.startAnimation(animation);
                    mButtonLayout.setClickable(true);
                    //set a timer to make it disappear again after 3 seconds.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AdLog.isEnabled()) {
                                AdLog.i(LOG_TAG, "Hiding redirect button");
                            }
                            // Runs on this view's handler CLICK_THROUGH_LENGTH ms after the tap.
                            // It fades the button out and makes it unclickable again.
                            Animation animation = AnimationUtils.loadAnimation(getContext(),
                                    AdResource.anim.fade_out.id(getContext()));
                            mButtonLayout.startAnimation(animation);
                            mButtonLayout.setVisibility(View.INVISIBLE);
                            mButtonLayout.setClickable(false);
                        }
                    }, CLICK_THROUGH_LENGTH);
                }
            });
        }

        super.onVideoLoad();
    }

    @Override
    protected void onVideoProgress(Runnable completionToken, int currentPosition) {
        // Don't update progress while the video is paused.
        if (!mVideoView.isPaused()) {
            mProgressIndicator.update(currentPosition);
        }

        // The superclass is called even while paused, so it still receives the completion token
        // and position when the indicator is not updated.
        super.onVideoProgress(completionToken, currentPosition);
    }

    @Override
    public void pause() {
        super.pause();
        // The indicator is paused only after the superclass has paused playback.
        mProgressIndicator.pause();
    }

    @Override
    public void stop() {
        super.stop();

        mProgressIndicator.stop();
    }
}
