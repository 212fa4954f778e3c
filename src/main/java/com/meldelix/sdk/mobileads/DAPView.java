package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * Banner view for the DAP icon, with a close button laid over the ad.
 */
public class DAPView extends BaseBannerView implements DAPDelegateListener {

    private static final float CLOSE_BUTTON_TARGET_PERCENT = 0.13f;
    /**
     * Both limits are in dp and are scaled by display density in calculateCloseButtonSize.
     */
    private static final int CLOSE_BUTTON_SIZE_MAX = 30;
    private static final int CLOSE_BUTTON_SIZE_MIN = 15;

    private ImageButton mCloseButton;

    DAPView(Context context) {
        super(context);
    }

    /**
     * Calculate the target close button size.
     * <p>The calculation is based on the constants defined at the top of the DAPView. A percent
     * width of the smaller dimension, clamped between a min and max size (both density independent).
     *
     * @param widthPx Width of the DAP Icon view
     * @param heightPx Height of the DAP Icon view
     * @return Pixel size of the target close button size
     */
    private int calculateCloseButtonSize(int widthPx, int heightPx) {
        int dxMinimum = Math.min(widthPx, heightPx);
        // Example: a 200x100 px view at density 2.0 gives a smaller side of 100 and a target of
        // 13. The limits are 30 and 60, so the result is 30. At 400x400 and density 1.0 the target
        // is 52, which is capped at 30.
        int dxTarget = (int)(dxMinimum * CLOSE_BUTTON_TARGET_PERCENT);

        // density independent pixels
        float dDensity = getResources().getDisplayMetrics().density;
        int dxMin = (int)(dDensity * CLOSE_BUTTON_SIZE_MIN);
        int dxMax = (int)(dDensity * CLOSE_BUTTON_SIZE_MAX);

        // clamp the target within the min and max
        int dxTargetMin = Math.min(dxMax, dxTarget);
        // The minimum is applied last, so it wins. A zero-size view, as before layout, gets
        // exactly dxMin.
        return Math.max(dxMin, dxTargetMin);
    }

    /**
     * Drawable to represent the close button.
     * The drawable accounts for distinct states.
     */
    private Drawable drawableCloseButton() {
        Drawable pressed = getResources().getDrawable(AdResource.drawable.btn_gray_close_on.id(getContext()), null);
        Drawable idle = getResources().getDrawable(AdResource.drawable.btn_gray_close_off.id(getContext()), null);

        StateListDrawable drawable = new StateListDrawable();
        //The order annotating with states is important
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // StateListDrawable uses the first matching entry. Pressed must come before the wildcard,
        // and the wildcard must stay last because it matches every state.
        drawable.addState(new int[]{android.R.attr.state_focused}, idle);
        drawable.addState(StateSet.WILD_CARD, idle);
        return drawable;
    }

    @Override
    public void closeAd() {
        // INVISIBLE hides the view but keeps its layout space. showAd makes it visible again.
        setVisibility(INVISIBLE);
    }

    /**
     * Get Controller
     * @return The current DAP Controller
     */
    DAPController getDAPController() {
        // The cast fails unless the controller passed to initialize is a DAPController.
        return (DAPController) this.mController;
    }

    @Override
    public void hideCloseButton() {
        // mCloseButton exists only after initialize. Calling this earlier dereferences null.
        mCloseButton.setVisibility(GONE);
    }

    /**
     * Initialize
     * Stores the controller and sets the surface name
     *
     * @param controller controller
     * @param surfaceName Surface name for this view
     */
    void initialize(DAPController controller, String surfaceName) {
        super.initialize(controller);
        // Runs after super.initialize because getDAPController reads the inherited mController.
        getDAPController().setSurfaceName(surfaceName);

        // close button
        setupCloseButton();
    }

    public void precache() {
        getDAPController().precache();
    }

    /**
     * Set the DAP Delegate
     * @param dapDelegate The DAP Delegate
     */
    @Override
    public void setDelegate(DAPDelegate dapDelegate) {
        getDAPController().setDelegate(dapDelegate);
    }

    /**
     * Position the close button
     */
    private void setPosition(DismissalOptions.CloseButtonPosition position) {
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int dockHorizontal;
        int dockVertical;
        boolean isLeft = position == DismissalOptions.CloseButtonPosition.TOP_LEFT
                || position == DismissalOptions.CloseButtonPosition.BOTTOM_LEFT;
        boolean isTop = position == DismissalOptions.CloseButtonPosition.TOP_LEFT
                || position == DismissalOptions.CloseButtonPosition.TOP_RIGHT;

        if (isLeft) {
            dockHorizontal = RelativeLayout.ALIGN_PARENT_LEFT;
        } else {
            dockHorizontal = RelativeLayout.ALIGN_PARENT_RIGHT;
        }

        if (isTop) {
            dockVertical = RelativeLayout.ALIGN_PARENT_TOP;
        } else {
            dockVertical = RelativeLayout.ALIGN_PARENT_BOTTOM;
        }

        layout.addRule(dockHorizontal);
        layout.addRule(dockVertical);

        // Uses the current view size. Before layout, both sides are 0, which yields the minimum
        // size.
        int size = calculateCloseButtonSize(getWidth(), getHeight());
        layout.width = size;
        layout.height = size;

        // Detaching first lets the button be re-added with fresh layout params on every show. On
        // the first show it is not yet a child.
        removeView(mCloseButton);
        addView(mCloseButton, layout);
    }

    /**
     * Setup Close Button
     */
    private void setupCloseButton() {
        mCloseButton = new ImageButton(getContext());
        mCloseButton.setBackground(drawableCloseButton());
        // Stays hidden until showCloseButton is called with a position other than NONE.
        mCloseButton.setVisibility(GONE);
        mCloseButton.setOnClickListener(view -> {
            getDAPController().dismissDAPIcon();
            hideCloseButton();
        });
    }

    /**
     * Make this view visible and show the ad
     * @param view The ad view to show
     */
    @Override
    void showAd(View view) {
        setVisibility(VISIBLE);
        super.showAd(view);
    }

    @Override
    public void showCloseButton(DismissalOptions.CloseButtonPosition position) {
        // With NONE the button keeps whatever visibility it already has.
        if (position != DismissalOptions.CloseButtonPosition.NONE) {
            setPosition(position);
            mCloseButton.setVisibility(VISIBLE);
            // Keeps the button above the ad view added by showAd.
            mCloseButton.bringToFront();
        }
    }

    public void showDAPIcon() {
        this.onViewShown();
    }
}
