/*
 * Shows the ad in a transparent full-screen dialog whose layout holds the ad view, any overlays
 * and a close button at the top right. The delegate is looked up once, from the id given to the
 * constructor. If none is found, onCreate closes the dialog and every callback and close request
 * is dropped. The delegate hears created, then visible on each start and hidden on each stop, and
 * destroyed on the stop that follows closeAd. Back presses and close-button taps only go to the
 * delegate; only closeAd dismisses the dialog.
 */
package com.meldelix.sdk.mobileads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * A full-screen container over the current Activity for translucent creatives, and for a video
 * played over a resized or expanded banner. Like InterstitialActivity it finds its delegate by the
 * id it was given and tells it about its life cycle and the user's close requests.
 */
public class InterstitialTranslucentDialog extends Dialog implements AdContainer {

    /**
     * Null when the id matched no registered delegate, so every use checks it first.
     */
    private final InterstitialAdContainerDelegate mAdContainerDelegate;
    private final RelativeLayout mContainerLayout;
    private final ImageButton mCloseButton;
    private final RelativeLayout.LayoutParams mWrapContentCenteredLayoutParams;
    private final RelativeLayout.LayoutParams mMatchParentCenteredLayoutParams;
    /**
     * Set by closeAd. It keeps dismiss from running twice and tells onStop that this stop ends the
     * ad.
     */
    private boolean mClosed;

    public InterstitialTranslucentDialog(Context context, int delegateId) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mAdContainerDelegate = InterstitialAdContainerDelegateProvider.getDelegate(delegateId);

        mContainerLayout = new RelativeLayout(getContext());
        mContainerLayout.setBackgroundColor(Color.TRANSPARENT);

        // Overlays are centred at their own size; the ad view, below, fills the layout.
        mWrapContentCenteredLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mWrapContentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mMatchParentCenteredLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMatchParentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mCloseButton = new ImageButton(getContext());
        mCloseButton.setBackground(closeButton());
        // Hidden until showCloseButton is called; hideCloseButton later uses INVISIBLE, not GONE.
        mCloseButton.setVisibility(View.GONE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdContainerDelegate != null) {
                    mAdContainerDelegate.onUserRequestedClose(InterstitialTranslucentDialog.this);
                }
            }
        });
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mContainerLayout.addView(mCloseButton, closeParams);

        setCancelable(false);
    }

    private Drawable closeButton() {
        Context context = getContext();
        Drawable pressed = context.getResources().getDrawable(AdResource.drawable.btn_close_on.id(context), null);
        Drawable normal = context.getResources().getDrawable(AdResource.drawable.btn_close_off.id(context), null);
        StateListDrawable drawable = new StateListDrawable();
        // The pressed state must be added first: a StateListDrawable uses the first state that
        // matches, and the wild card matches every state.
        drawable.addState(new int[] {android.R.attr.state_pressed}, pressed);
        drawable.addState(StateSet.WILD_CARD, normal);
        return drawable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog window is sized to its content by default, so it is stretched here to fill the
        // screen.
        setContentView(mContainerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerCreated(this);
        } else {
            // With no delegate there is nothing to show, so the dialog closes itself at once.
            closeAd();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerVisible(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerHidden(this);
            // Only a close through closeAd ends the ad; the dialog does not come back once stopped.
            if (mClosed) {
                // The views are removed before the destroyed callback, so the ad view is already
                // detached when the delegate is told.
                mContainerLayout.removeAllViews();
                mAdContainerDelegate.onAdContainerDestroyed(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back only informs the delegate; nothing here dismisses the dialog.
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onUserRequestedClose(this);
        }
    }

    @Override
    public void closeAd() {
        if (!mClosed) {
            mClosed = true;
            dismiss();
        }
    }

    @Override
    public void hideCloseButton() {
        mCloseButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showCloseButton(DismissalOptions.CloseButtonPosition position) {
        // bringToFront lifts the button above views added after it, so it stays tappable over
        // overlays.
        mCloseButton.setVisibility(View.VISIBLE);
        mCloseButton.bringToFront();
    }

    @Override
    public void showAd(View view) {
        // Walks backwards because removeView shifts later children down, and a forward walk would
        // skip the child after each removal. Every child except the close button is removed,
        // overlays included.
        for (int i = mContainerLayout.getChildCount() - 1; i >= 0; i--) {
            View child = mContainerLayout.getChildAt(i);
            if (child != mCloseButton) {
                mContainerLayout.removeView(child);
            }
        }
        mContainerLayout.addView(view, mMatchParentCenteredLayoutParams);
        // The new ad view sits on top, so the close button is raised above it again.
        mContainerLayout.bringChildToFront(mCloseButton);
    }

    @Override
    public void showAdOverlay(View view) {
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
            // Only a view held by this layout is removed; a view with another parent, or with
            // none, is left alone.
            if (parent == mContainerLayout) {
                mContainerLayout.removeView(view);
            }
        }
    }
}
