/*
 * Hosts one ad content view inside a RelativeLayout and forwards targeting, creative queries,
 * clicks and visibility changes to a BaseBannerController. The controller passes its own
 * BannerViewProxy (mProxy) on every visible or hidden call, so the controller always sees the same
 * container object. initialize must run before the methods that use mController; it also registers
 * a screen receiver, which destroy unregisters. showAd swaps the hosted view and then applies any
 * background color that was set.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * <code>BaseBannerView</code> is a base implementation of
 * {@link BannerAd}. The proxy is the implementation of this view wrapped
 * with {@link BannerViewProxy}.
 */
public class BaseBannerView extends RelativeLayout implements BannerAd {
    private static final String LOG_TAG = "BaseBannerView";

    protected BaseBannerController mController;
    private View mContentView;
    /**
     * Created once per view and also handed out by getAdContainer, so container callbacks and
     * callers share this single proxy.
     */
    private AdContainer mProxy = new BannerViewProxy(this);
    private boolean mWebInteractionDisabled;
    /**
     * Set only by registerScreenReceiver and cleared in destroy, so a second destroy call does not
     * unregister the same receiver again.
     */
    ScreenReceiver mScreenReceiver;
    private RelativeLayout mBackgroundLayout;
    /**
     * Parsed only inside setBackground, which runs from showAd, so a color set after showAd takes
     * effect on the next showAd.
     */
    private String mBackgroundColor;

    /*Inner classes*/

    protected class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both branches act only while the view is shown; screen off goes through
            // onViewHidden, but unlock reports only the container as visible and does not call
            // onViewShown.
            if (Intent.ACTION_SCREEN_OFF.equals(action) //Screen locked
                    && isShown()) {
                    if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "Rotation. Screen lock occurred");
                    onViewHidden();
            } else if (Intent.ACTION_USER_PRESENT.equals(action) //Screen unlocked
                    && isShown()) {
                if (AdLog.isEnabled()) AdLog.d(LOG_TAG, "Rotation. User is now present");
                mController.onAdContainerVisible(mProxy);
            }

        }
    }

    /**
     * Constructs a new <code>BaseBannerView</code> instance.
     *
     * @param context Context object used for this controller.
     */
    BaseBannerView(Context context) {
        super(context);
    }

    /**
     * Destroy any previous hosted content.
     */
    private void destroyPreviousViewIfExists() {
        if (mContentView != null) {
            // A failed removal is only logged, and the reference is still dropped so the new view
            // can take its place.
            try {
                this.removeView(mContentView);
            } catch (Exception e) {
                AdLog.w(LOG_TAG, "Error removing previous banner view: " + e.getMessage());
            }
            mContentView = null;
        }
    }

    private void registerScreenReceiver() {
        mScreenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered on the view's context; destroy must run to release it.
        getContext().registerReceiver(mScreenReceiver, filter);
    }

    private void setBackground() {
        // A null or empty color leaves the layout as it is; a string that Color.parseColor rejects
        // is logged in the catch instead of being thrown.
        if (mBackgroundLayout != null && mBackgroundColor != null && !mBackgroundColor.isEmpty()) {
            try {
                mBackgroundLayout.setBackgroundColor(Color.parseColor(mBackgroundColor));
            } catch (IllegalArgumentException e) {
                AdLog.w(LOG_TAG, "Invalid background color format: " + mBackgroundColor + ", error: " + e.getMessage());
            }
        }
    }

    @Override
    public void addTargetingParameter(String key, AdTargetingValue value) {
        mController.addTargetingParameter(key, value);
    }

    public void closeAd() {
    }

    @Override
    public void destroy() {
        // The receiver is released before the controller is destroyed.
        if(mScreenReceiver != null){
            getContext().unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
        mController.destroy();
    }

    /**
     * Disables interaction with the underlying web view. Calling this function
     * will intercept the touch event prior to reaching the webview and instead
     * will simulate an ad click behavior (without actually clicking on the ad).
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void disableWebViewInteraction() {
        mWebInteractionDisabled = true;
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A finger lift triggers the explicit click and returns false; every other action
                // returns true and is consumed here.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mController.doExplicitClick();
                    return false;
                }
                return true;
            }
        });
    }

    AdContainer getAdContainer() {
        return mProxy;
    }

    @Override
    public String getAdCreativeType() {
        return mController.getAdCreativeType();
    }

    @Override
    public LoadedAdDetails getLoadedAdDetails() {
        return mController.getLoadedAdDetails();
    }

    /**
     * @return The initial maximum height of the loaded ad creative.
     */
    public int getMaxHeight() {
        // Returns -1 while no controller has been set.
        return mController != null ? mController.getMaxAdHeight() : -1;
    }

    /**
     * @return The initial maximum width of the loaded ad creative.
     */
    public int getMaxWidth() {
        return mController != null ? mController.getMaxAdWidth() : -1;
    }

    public void hideCloseButton() {
    }

    /**
     * Sets the controller for this view and registers the screen receiver.
     *
     * @param controller The controller backing this view.
     */
    void initialize(BaseBannerController controller) {
        // The controller is assigned before the receiver is registered because onReceive calls
        // mController.
        mController = controller;
        registerScreenReceiver();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Once web interaction is disabled, every touch is taken from the hosted content and goes
        // to the listener set in disableWebViewInteraction.
        if (mWebInteractionDisabled) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onViewHidden() {
        // Reports the view as hidden first and the proxy container as hidden second.
        mController.onViewHidden();
        mController.onAdContainerHidden(mProxy);
    }

    @Override
    public void onViewShown() {
        mController.onViewShown();
        mController.onAdContainerVisible(mProxy);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any state other than VISIBLE, such as INVISIBLE or GONE, goes through onViewHidden;
        // becoming visible reports only the container.
        if (visibility == VISIBLE) {
            mController.onAdContainerVisible(mProxy);
        } else {
            onViewHidden();
        }
    }

    @Override
    public void removeAllTargetingParameters() {
        mController.removeAllTargetingParameters();
    }

    @Override
    public void removeTargetingParameter(String key) {
        mController.removeTargetingParameter(key);
    }

    public void setBackgroundColor(String backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public void setBackgroundLayout(RelativeLayout layout) {
        mBackgroundLayout = layout;
    }

    @Override
    public void setFacebookDelegate(FacebookDelegate delegate) {
        mController.setFacebookDelegate(delegate);
    }

    void showAd(View view) {
        destroyPreviousViewIfExists();

        // The content fills this layout in both dimensions and is centered horizontally.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(CENTER_HORIZONTAL);
        mContentView = view;
        this.addView(mContentView, layoutParams);
        mContentView.setVisibility(View.VISIBLE);
        // Raises the new content above any other child of this layout.
        mContentView.bringToFront();
        setBackground();
    }

    public void showCloseButton(DismissalOptions.CloseButtonPosition button) {
    }
}
