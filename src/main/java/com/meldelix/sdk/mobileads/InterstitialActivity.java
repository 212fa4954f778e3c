/*
 * Full-screen activity that hosts an interstitial ad as an AdContainer. On create it builds a
 * container layout with a hidden close button and a black progress view, looks up its delegate by
 * the id in the intent extras, and applies any MRAID orientation properties. It then either hands
 * itself to the delegate or finishes at once when no delegate is found. The delegate adds the ad
 * with showAd and controls the close button and overlays, while lifecycle and focus callbacks
 * report visible, hidden and close requests, and report destruction only after closeAd.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import io.embrace.android.embracesdk.internal.instrumentation.bytecode.OnClickBytecodeEntrypoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialActivity extends Activity implements AdContainer {

    public static final String INTENT_EXTRA_DELEGATE_ID = "DELEGATE_ID";
    public static final String INTENT_EXTRA_ORIENTATION_KEY   = "orientationProperties";

    public static final String MRAID_ALLOW_ORIENTATION_CHANGES_KEY = "allowOrientationChange";
    public static final String MRAID_FORCE_ORIENTATION_KEY = "forceOrientation";

    /**
     * True between onPause and onResume; checked when window focus returns.
     */
    private boolean mPaused;
    private boolean mClosed;
    /**
     * Set when the window loses focus and cleared once focus returns while not paused; while set,
     * onResume leaves the visibility report to onWindowFocusChanged.
     */
    private boolean mReceivedWindowFocusChangedFalse = false;

    /**
     * Layout params shared by child views: wrap content for centred overlays, match parent for the
     * ad and the progress view.
     */
    private RelativeLayout.LayoutParams mWrapContentCenteredLayoutParams;
    private RelativeLayout.LayoutParams mMatchParentCenteredLayoutParams;

    private RelativeLayout mContainerLayout;
    private ImageButton mCloseButton;
    private View mProgressBackgroundView;

    private InterstitialAdContainerDelegate mAdContainerDelegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mContainerLayout = new InterstitialContainerLayout(this);

        setContentView(mContainerLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mWrapContentCenteredLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mWrapContentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mMatchParentCenteredLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mMatchParentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        setupCloseButton();

        // The progress view covers the layout until showAd replaces it.
        showWaitingView(mMatchParentCenteredLayoutParams);

        Bundle extras = getIntent().getExtras();
        // The delegate comes from the provider through the id in the extras; if none is found, the
        // activity closes itself at the end of onCreate.
        mAdContainerDelegate = InterstitialAdContainerDelegateProvider.getDelegate(extras.getInt(INTENT_EXTRA_DELEGATE_ID));

        // handle orientation behaviour
        if (extras.containsKey(INTENT_EXTRA_ORIENTATION_KEY)) {
            try {
                // Orientation properties arrive as a JSON string. forceOrientation is read
                // whenever allowOrientationChange is present, so if it is missing getString throws
                // and no orientation is applied.
                JSONObject orientationProperties = new JSONObject(extras.getString(INTENT_EXTRA_ORIENTATION_KEY));
                if (orientationProperties.has(MRAID_ALLOW_ORIENTATION_CHANGES_KEY)) {
                    Boolean allowChange = orientationProperties.getBoolean(MRAID_ALLOW_ORIENTATION_CHANGES_KEY);
                    String forceOrientation = orientationProperties.getString(MRAID_FORCE_ORIENTATION_KEY);

                    if (!TextUtils.isEmpty(forceOrientation)) {
                        // Other values, e.g. "none", leave the requested orientation unchanged
                        // here.
                        switch (forceOrientation) {
                            case "portrait":
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                            case "landscape":
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                break;
                        }
                    }

                    // Applied only when no orientation was forced, so a forced portrait or
                    // landscape is kept.
                    if (!allowChange && !"portrait".equals(forceOrientation) && !"landscape".equals(forceOrientation)) {
                        // if change not allowed, ignore the sensor so the device does not rotate the ad
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerCreated(this);
        } else {
            closeAd();
        }
    }

    @Override
    public void onDestroy() {

        if (mContainerLayout != null) {
            // Release the banner tag and ensure it is not leaking by
            // clearing out the content of the layout.
            mContainerLayout.removeAllViews();
        }

        if(mClosed && mAdContainerDelegate != null) {
            // only notify when the activity was finished through closeAd
            mAdContainerDelegate.onAdContainerDestroyed(this);
        }
        super.onDestroy();
    }

    /*
     * There seems to be a timing issue where onResume doesn't actually equate to visibility including the
     * window in the check prevents the visible delegates from firing twice
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Flag to indicate the user away from the activity.
        if (!hasFocus) {
            // Only records the loss; hidden is reported from onPause, not here.
            mReceivedWindowFocusChangedFalse = true;
            return;
        }

        // Focus regained after having lost it while not paused.
        if(!mPaused && mReceivedWindowFocusChangedFalse) {
            // Example: a window takes focus and goes away without pausing the activity; onResume
            // does not run again, so visibility is reported here.
            if(mAdContainerDelegate != null) {
                mAdContainerDelegate.onAdContainerVisible(this);
            }

            mReceivedWindowFocusChangedFalse = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;

        if (!mReceivedWindowFocusChangedFalse && mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerVisible(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
        // Hidden is reported on every pause, whether or not visibility was reported before.
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerHidden(this);
        }
    }

    private void showWaitingView(RelativeLayout.LayoutParams layoutParams) {
        mProgressBackgroundView = progressLayout();
        mProgressBackgroundView.setVisibility(View.VISIBLE);
        mContainerLayout.addView(mProgressBackgroundView, layoutParams);
    }

    private void setupCloseButton() {
        mCloseButton = new ImageButton(this);
        Drawable closeButtonDrawable = closeButton();
        mCloseButton.setBackground(closeButtonDrawable);
        // Starts GONE so it takes no space until the delegate calls showCloseButton.
        mCloseButton.setVisibility(View.GONE);
        mCloseButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickBytecodeEntrypoint.onClick(v);
                mAdContainerDelegate.onUserRequestedClose(InterstitialActivity.this);
            }
        });

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Display close button in the top right corner of the layout.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        mContainerLayout.addView(mCloseButton, layoutParams);
    }

    private Drawable closeButton() {

        // The pressed state shows the on image; focused and every other state show the off image.
        Drawable drawablePressed = getResources().getDrawable(AdResource.drawable.btn_close_on.id(this));
        Drawable drawableNormal = getResources().getDrawable(AdResource.drawable.btn_close_off.id(this));

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, drawablePressed);
        stateListDrawable.addState(new int[] {android.R.attr.state_focused}, drawableNormal);
        // StateListDrawable uses the first matching state, so the wildcard must stay last or it
        // would cover the pressed state.
        stateListDrawable.addState(StateSet.WILD_CARD, drawableNormal);

        return stateListDrawable;
    }

    private RelativeLayout progressLayout() {
        RelativeLayout progressLayout = new RelativeLayout(this);
        progressLayout.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams progressLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressLayout.setLayoutParams(progressLayoutParams);

        ProgressBar mProgress = new ProgressBar(this);
        mProgress.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams mProgressparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mProgressparams.addRule(RelativeLayout.CENTER_IN_PARENT);

        progressLayout.addView(mProgress, mProgressparams);
        return progressLayout;
    }

    @Override
    public void showAd(View view) {
        // The progress view is removed once and the field cleared, so a later showAd skips this
        // step.
        if (mProgressBackgroundView != null) {
            ViewGroup parent = (ViewGroup) mProgressBackgroundView.getParent();
            if (parent != null) {
                parent.removeView(mProgressBackgroundView);
            }
            mProgressBackgroundView = null;
        }

        // Clears the previous ad and any overlays but keeps the close button.
        resetContainerContent();

        // ensure ad is visible
        mContainerLayout.addView(view, mMatchParentCenteredLayoutParams);

        // ensure close button is visible
        mContainerLayout.bringChildToFront(mCloseButton);
    }

    private void resetContainerContent() {

        if (mContainerLayout == null
                || mContainerLayout.getChildCount() == 0) {
            return;
        }

        // remove all views, except the close button
        int childCount = mContainerLayout.getChildCount();
        // Children are collected first and removed afterwards, because removing inside the index
        // loop would shift later children and skip some.
        List<View> childViews = new ArrayList<View>();

        for (int i = 0; i < childCount; i++) {
            View childView = mContainerLayout.getChildAt(i);
            if (childView != mCloseButton) {
                childViews.add(childView);
            }
        }

        for (View childView : childViews) {
            mContainerLayout.removeView(childView);
        }
    }

    @Override
    public void closeAd() {
        // Repeated calls do nothing once the activity is finishing.
        if (!isFinishing()) {
            // set the close state before closing to identify triggers for closing of activity
            mClosed = true;
            finish();
        }
    }

    @Override
    public void showCloseButton(DismissalOptions.CloseButtonPosition position) {
        mCloseButton.setVisibility(View.VISIBLE);
        // Brought to front so it sits above the ad and any overlay added earlier.
        mCloseButton.bringToFront();
    }

    @Override
    public void hideCloseButton() {
        // INVISIBLE keeps the button's space in the layout, unlike the initial GONE.
        mCloseButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public Activity getContext() {
        return this;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish the activity by itself; the delegate
        // decides whether to close.
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onUserRequestedClose(InterstitialActivity.this);
        }
    }

    @Override
    public void showAdOverlay(View view) {
        // Added with the container's default layout params, then raised above the ad and the close
        // button.
        mContainerLayout.addView(view);
        view.bringToFront();
    }

    @Override
    public void showAdOverlayCentred(View view) {
        mContainerLayout.addView(view, mWrapContentCenteredLayoutParams);
        view.bringToFront();
    }

    @Override
    public void hideOverlay(View view) {
        if (view != null) {
            ViewParent parent = view.getParent();
            // Only views sitting directly in the container are removed; any other view is left
            // alone.
            if (parent == mContainerLayout) {
                mContainerLayout.removeView(view);
            }
        }
    }
}
