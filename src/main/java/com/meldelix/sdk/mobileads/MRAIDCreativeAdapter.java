/*
 * Displays an MRAID creative: loadAd builds an MRAIDWebView, a container receives it through
 * showAd, and an inner delegate answers the creative's MRAID calls for expand, resize, close,
 * video, clicks, credit and reporting. Expansion and openMRAID start InterstitialActivity with
 * this adapter's registered delegate id; the new container calls back onAdContainerCreated, and
 * closing it destroys the expanded web view and loads a fresh one into the original container. An
 * inline resize moves the web view into a RelativeLayout attached to the root view and saves its
 * original bounds so that close can restore them. Video plays as an overlay over the hidden web
 * view, or inside a translucent dialog when the banner is resized or expanded, and the creative's
 * callback fires once when it ends or fails. These paths share mWebView, which is replaced several
 * times, along with mContainer, mExpandedAdContainer, mIsExpanded and mVideoView.
 */
package com.meldelix.sdk.mobileads;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDBridge;
import com.meldelix.sdk.mobileads.mraid.MRAIDContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.mraid.util.Dips;
import com.meldelix.sdk.mobileads.mraid.util.MRAIDBaseDelegate;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.AdVolumeSettings;
import com.meldelix.sdk.mobileads.video.ZAPVideoView;
import com.meldelix.sdk.mobileads.video.ZAPVideoViewDelegate;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance receives callbacks from the inline container, from any expanded or video container
 * that finds it by delegate id, and from its own video view.
 */
public class MRAIDCreativeAdapter extends BaseCreativeAdapter implements InterstitialAdContainerDelegate, ZAPVideoViewDelegate {

    private static final int MAX_SHORT_TOAST_DURATION = 2;

    private static final String LOG_TAG = "MRAIDCreativeAdapter";

    /**
     * Fixed at construction; Inline makes close collapse or undo a resize, while any other
     * placement sends a close request to the delegate.
     */
    private final MRAIDWebView.PlacementType mPlacementType;
    /**
     * Replaced rather than reused on collapse and in openMRAID, so code must read the field again
     * instead of keeping a reference; it is null after destroyAd.
     */
    protected MRAIDWebView mWebView;
    private boolean mIsPaused;
    /**
     * Set by the creative through useCustomClose; while true, updateCloseButton hides the native
     * close button.
     */
    private boolean mUseCustomClose = false;
    /**
     * True from expand or openMRAID until handleCloseExpanded. While it is true, destroyAd is
     * ignored, rotation is refused and ordinary hide events do not pause the views.
     */
    private boolean mIsExpanded     = false;
    /**
     * Shared by every web view this adapter builds, so only the first load or failure is reported,
     * and reloads after a collapse report nothing.
     */
    private boolean mLoadComplete   = false;
    /**
     * A value below 1.0 gives the web view a transparent background and makes isAdTranslucent
     * true.
     */
    private float mOpacity;

    //Container that held the original creative
    ViewGroup originalParentView;
    //Resization helpers
    RelativeLayout resizedBannerHolder;
    /**
     * Set on the first resize when the requested box would run past the root's bottom but fits
     * once moved up; later resizes then reuse the adjusted offset.
     */
    private boolean bottomExpansion     = false;
    private int yBottomExpansionOffset  = 0 ;

    /// A set of properties that uniquely identifies this container.
    private final InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId mInterstitialContainerDelegateId;
    /**
     * Non-null only while an expanded container holds the web view; container callbacks from any
     * other container are ignored.
     */
    private AdContainer mExpandedAdContainer;
    // holds currently video ad container if video is shown as expanded banner or inline banner
    private AdContainer mAdVideoContainer;

    /**
     * Kept so that handleCloseExpanded can reload the same creative into a fresh web view.
     */
    protected MRAIDContent  mMRAIDContent;
    /**
     * The web view is built on this wrapper, and its base context is switched to whichever
     * container currently hosts the ad.
     */
    protected MutableContextWrapper mContext;
    /**
     * The single video being shown; callbacks from any other video view are ignored.
     */
    private AdsVideoView mVideoView;
    /**
     * The desired volume is applied when a container is created and restored when the expanded
     * view closes.
     */
    private AdVolumeSettings mVolumeSettings;

    /**
     * The web view's pixel bounds relative to the root view, captured on the first inline resize.
     * Close restores them, and later resizes position from them.
     */
    BannerDimensions defaultDimensions;

    /**
     * Supplied by the creative's playVideo request; hideVideoView calls it once and then clears
     * it.
     */
    private MRAIDDelegate.PlayVideoCallback mVideoCompleteCallback;

    public MRAIDCreativeAdapter(final LineItem ad,
                                final MRAIDWebView.PlacementType placementType,
                                final CreativeAdapterDelegate delegate,
                                final AdReportService reportService,
                                AdContent adContent,
                                AdConfiguration adConfig) {
        // Opacity defaults to 1.0, which is opaque, when there is no line item or no first ad
        // content; otherwise the first content's opacity is used.
        this(ad, placementType, delegate, reportService, adContent, adConfig,
             ad != null && ad.getFirstAdContent() != null ? ad.getFirstAdContent().getOpacity() : 1.0f);

    }

    public MRAIDCreativeAdapter(final LineItem ad,
                                final MRAIDWebView.PlacementType placementType,
                                final CreativeAdapterDelegate delegate,
                                final AdReportService reportService,
                                AdContent adContent,
                                AdConfiguration adConfig,
                                final float opacity) {
        super(ad, delegate, reportService, adContent, adConfig);
        this.mPlacementType = placementType;
        this.mIsPaused = false;
        // Registration returns the id that the expanded activity and video dialog later use to
        // find this instance.
        this.mInterstitialContainerDelegateId = InterstitialAdContainerDelegateProvider.onDelegateCreated(this);
        this.mOpacity = opacity;
    }

    //region BaseCreativeAdapter overrides
    @Override
    public void loadAd(final Context context) {
        mContext = new MutableContextWrapper(context);
        mVolumeSettings = new AdVolumeSettings(context);

        // The last argument is true for every slot type except Banner and DynamicAdPlacement;
        // every place that rebuilds the web view uses the same expression.
        mWebView = new MRAIDWebView(mContext, new MRAIDCreativeAdapterMRAIDDelegate(), mAd.getAdSlotType() != LineItem.AdSlotType.Banner && mAd.getAdSlotType() != LineItem.AdSlotType.DynamicAdPlacement);

        // The delegate gets the view before the content loads, so it exists before onLoaded or
        // onFailedToLoad can fire.
        mDelegate.onCreatedView(mWebView, this);

        mWebView.setMRAIDInternalEnabled(supportsInternalFeatures());
        mWebView.setPlacementType(mPlacementType);

        if (mOpacity < 1.0f) {
            mWebView.enableTransparentBackground(mOpacity);
        }

        // The content is stored as well as loaded so that a collapse can reload it.
        mMRAIDContent = MRAIDContent.createFromAdContent(mContent, mContext);
        mWebView.loadMRAIDContent(mMRAIDContent);
    }

    @Override
    public void onAdContainerCreated(final AdContainer container) {
        // Runs for containers that use this adapter as their delegate, such as the expanded
        // activity.
        mVolumeSettings.setDesiredVolume(mDelegate.getVolumeForAd());

        // When the banner is neither resized nor already expanded, the new container becomes the
        // expanded container and takes the web view. The context switch lets the web view render
        // inside that activity.
        if (!isResizedUpBanner() && !isExpandedBanner()) {
            mExpandedAdContainer = container;
            mContext.setBaseContext(mExpandedAdContainer.getContext());
            mExpandedAdContainer.showAd(mWebView);
        }

        // Without custom close the container shows its own close button at position NONE; with
        // custom close the creative draws its own button.
        if (!mUseCustomClose) {
            container.showCloseButton(DismissalOptions.CloseButtonPosition.NONE);
        }
        else {
            container.hideCloseButton();
        }
    }

    @Override
    public void onAdContainerVisible(final AdContainer container) {
        // Only the current expanded container's events count, so a translucent video dialog that
        // uses the same delegate id does not pause or collapse the creative.
        if (mExpandedAdContainer != container) {
            return;
        }

        onAdVisible();
    }

    @Override
    public void onAdContainerHidden(final AdContainer container) {
        if (mExpandedAdContainer != container) {
            return;
        }

        onAdHidden();
    }

    @Override
    public void onAdContainerDestroyed(final AdContainer container) {
        if (mExpandedAdContainer != container) {
            return;
        }

        // When the expanded container is destroyed, the creative goes back to the inline
        // container.
        handleCloseExpanded();
    }

    @Override
    public void onCloseAllowedChanged(final DismissalOptions.CloseButtonPosition position) {
        updateCloseButton(position);
    }

    @Override
    public View getContent() {
        return mWebView;
    }

    @Override
    public boolean isAdTranslucent() {
        return mOpacity < 1.0f;
    }

    @Override
    public boolean isSafeToRotate() {
        // Rotation is refused while expanded.
        return !mIsExpanded;
    }

    @Override
    public void requestClose() {
        handleClose();
    }

    @Override
    public void showAd(AdContainer container) {
        mContainer = container;
        // Switching the base context makes the existing web view resolve against the new
        // container.
        mContext.setBaseContext(mContainer.getContext());

        // Applies the custom-close and close-allowed rules to the new container.
        updateCloseButton(DismissalOptions.CloseButtonPosition.NONE);

        mContainer.showAd(mWebView);
        // A video still in progress is laid back on top when the ad is shown again.
        if(mVideoView != null){
            mContainer.showAdOverlayCentred(mVideoView);
        }
    }

    @Override
    public void destroyAd() {
        // While expanded, the expanded activity still uses this adapter, so destruction waits
        // until a collapse clears mIsExpanded.
        if (mIsExpanded) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Ignoring request to destroyAd() because we are expanded");
            }

            return;
        }

        super.destroyAd();
        if (mWebView != null) {
            // The web view is detached from its parent before it is destroyed.
            ViewGroup parent = (ViewGroup)mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }

            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }

        if (mVideoView != null) {
            mVideoView.stop();
            mVideoView = null;
        }

        mExpandedAdContainer = null;
        mContainer = null;
        // After this call the delegate id no longer resolves to this adapter.
        InterstitialAdContainerDelegateProvider.onDelegateDestroyed(mInterstitialContainerDelegateId);
    }
    //endregion

    //region InterstitialAdContainerDelegate
    @Override
    public void onUserRequestedClose(AdContainer instance) {
        // Closing is checked in order: a video dialog over a resized banner, then one over an
        // expanded banner. Only when neither is open does the expanded view collapse, so a user
        // close during such a video ends just the video.
        if(!handleCloseVideoForResizedUpBanner() && !handleCloseVideoForExpandedBanner()) {
            handleCloseExpanded();
        }
    }
    //endregion

    //region ZAPVideoViewDelegate
    @Override
    public void onVideoDidLoad(final ZAPVideoView view) {
        // Restarting the close delay makes the countdown begin once the video is ready.
        if (mDelegate != null) {
            mDelegate.restartCloseDelay();
        }
    }

    @Override
    public void onVideoDidComplete(final ZAPVideoView view) {
        if (view != mVideoView) {
            return;
        }
        // Reports success to the creative's callback and makes the web view visible again.
        hideVideoView(true, null);
        mDelegate.setCloseAllowed(DismissalOptions.CloseButtonPosition.NONE);
    }

    @Override
    public void onVideoFailedToLoad(final ZAPVideoView view) {
        if (view != mVideoView) {
            return;
        }
        // Reports false to the creative's callback, together with this error message.
        hideVideoView(false, "Error, failed to load the video");
    }

    @Override
    public void videoReportQuartile(final int quartile) {
        mReportService.reportQuartile(mAd, quartile);
    }

    @Override
    public void videoReportStop(final long duration, final long playhead) {
        mReportService.reportStop(mAd, duration, playhead);
    }

    @Override
    public void onRedirectRequested(final ZAPVideoView view) {

        // When clickthrough should close the ad, the video stops, and the expanded container
        // closes if the ad is expanded.
        if (mAd.shouldCloseOnClickthrough()) {
            view.stop();
            if (mExpandedAdContainer != null && mIsExpanded) {
                mExpandedAdContainer.closeAd();
            }
        }

        if (mDelegate != null) {
            String url = mAd.getRedirectURL();
            // A click is reported only when a redirect URL exists and the delegate says it opened
            // it, but onClickedAd is called either way.
            if (url != null && mDelegate.openURL(url)) {
                mReportService.reportClick(mAd, url);
            }
            mDelegate.onClickedAd(this);
        }
    }
    //endregion

    //region Predicates

    protected boolean supportsInternalFeatures() {
        // Returns false by default. Subclasses can override it, and every web view built here
        // takes the result.
        return false;
    }
    //endregion

    //region Public methods
    protected void handleClose() {
        // For an inline ad, close only collapses an expanded view; an unexpanded inline close does
        // nothing further here.
        if (mPlacementType == MRAIDWebView.PlacementType.Inline) {
            if (mIsExpanded) {
                this.handleCloseExpanded();
            }
        }
        else {
            close();
        }
    }
    //endregion

    //region Private methods
    private void close() {
        if (mDelegate != null) {
            mDelegate.onCreativeAdapterRequestClose(this);
        }
    }

    private void handleCloseExpanded() {
        // Expects mWebView, mExpandedAdContainer and mContainer all to be set. The expanded web
        // view is destroyed rather than moved back, so the inline creative restarts from its
        // initial state.
        ViewGroup parent = (ViewGroup)mWebView.getParent();
        if (null != parent) {
            parent.removeView(mWebView);
        }
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;

        mExpandedAdContainer.closeAd();
        mExpandedAdContainer = null;
        // Cleared before the rebuild so that destroyAd and hide events behave normally again.
        mIsExpanded = false;

        // The base context returns to the inline container before the new web view is built on the
        // wrapper.
        mContext.setBaseContext(mContainer.getContext());

        mVolumeSettings.restoreVolume();

        mWebView = new MRAIDWebView(mContext, new MRAIDCreativeAdapterMRAIDDelegate(),
                             mAd.getAdSlotType() != LineItem.AdSlotType.Banner && mAd.getAdSlotType() != LineItem.AdSlotType.DynamicAdPlacement);
        mWebView.setMRAIDInternalEnabled(supportsInternalFeatures());
        mWebView.setPlacementType(this.mPlacementType);
        mWebView.loadMRAIDContent(mMRAIDContent);
        mContainer.showAd(mWebView);
    }

    private boolean handleCloseVideoForResizedUpBanner() {
        // A video dialog over a resized banner closes and the web view becomes visible again; the
        // banner stays resized.
        if (isResizedUpBanner() && mAdVideoContainer != null) {
            mAdVideoContainer.closeAd();
            mWebView.setVisibility(View.VISIBLE);
            mAdVideoContainer = null;

            return true;
        }
        return false;
    }

    private boolean handleCloseVideoForExpandedBanner() {
        // Same as the resized case, and in addition the delegate hears that the ad collapsed.
        if (isExpandedBanner() && mAdVideoContainer != null) {
            mAdVideoContainer.closeAd();
            mWebView.setVisibility(View.VISIBLE);

            mAdVideoContainer = null;

            // to fire event to JS side that expanded is cancelled
            mDelegate.onAdCollapsed();

            return true;
        }
        return false;
    }

    private boolean isExpandedBanner() {
        // Tests for a held expanded container, not mIsExpanded. The two differ between expand(),
        // which sets the flag, and the activity's container arriving in onAdContainerCreated.
        return mExpandedAdContainer != null;
    }

    private boolean isResizedUpBanner() {
        // Reads the web view's MRAID state, so mWebView must be non-null.
        return mWebView.getViewState() == MRAIDWebView.ViewState.Resized;
    }

    private void hideVideoView(boolean completedSuccessfully, String error) {

        // Hide the video
        if (mContainer != null) {
            // Only the inline container's overlay is removed here; a video dialog is closed
            // through onUserRequestedClose.
            mContainer.hideOverlay(mVideoView);
        }

        mWebView.setVisibility(View.VISIBLE);
        mVideoView = null;

        // The callback is cleared after its single call, so a later completion or failure cannot
        // report twice.
        if (mVideoCompleteCallback != null) {
            mVideoCompleteCallback.onComplete(completedSuccessfully, error);
            mVideoCompleteCallback = null;
        }
    }

    @Override
    public void doExplicitClick() {
        doClick();
    }

    protected void openWithUrl(final String url, final boolean reportClick) {
        if (mDelegate != null) {
            // The URL is opened whatever openURL returns, unlike in onRedirectRequested;
            // reportClick decides whether a click is reported.
            mDelegate.openURL(url);

            if (mExpandedAdContainer != null && mIsExpanded && mAd.shouldCloseOnClickthrough()) {
                mExpandedAdContainer.closeAd();
            }

            if (reportClick) {
                mReportService.reportClick(mAd, url);
            }
            mDelegate.onClickedAd(this);
        }
    }

    private void onAdHidden(boolean expanding) {
        // While expanded, hide events are ignored unless expanding is true, so the running
        // expanded creative keeps playing. The public onAdHidden always passes false.
        if (mIsExpanded && !expanding) {
            return;
        }

        pauseViews();
    }

    @Override
    public void onAdHidden() {
        onAdHidden(false);
    }

    @Override
    public void onAdVisible() {
        resumeViews();
    }

    private void pauseViews() {
        if (!mIsPaused) {
            mIsPaused = true;
        }

        // Each part is null-checked because pausing can happen after destroyAd has cleared them.
        if (mWebView != null) {
            mWebView.onPause();
        }

        if (mVideoView != null) {
            mVideoView.pause();
        }

        if (mDelegate != null) {
            mDelegate.pauseCloseDelayTimer();
        }
    }


    private void playVideo(String videoUrl, final MRAIDDelegate.PlayVideoCallback callback) {
        // Any previous video is hidden and stopped first, so only one plays.
        if (mVideoView != null) {
            if (mContainer != null) {
                mContainer.hideOverlay(mVideoView);
            }
            mVideoView.stop();
        }

        AdContent content = mAd.getAdContents().get(0);
        // Progress defaults to TIMER when the first ad content is null.
        AdContent.ProgressType progressType = AdContent.ProgressType.TIMER;
        boolean shouldCloseOnClickthrough = mAd.isClickThroughEnabled();
        if (content != null) {
            progressType = content.getVideoProgressType();
        }

        String visitSite = mAd.getWatchToEarnLocalizedValue("Visit Site");
        // Uses the localized label when the line item has one, and otherwise the literal "Visit
        // Site".
        if (TextUtils.isEmpty(visitSite)) {
            visitSite = "Visit Site";
        }

        // Built on the web view's context, with this adapter as the video's delegate.
        mVideoView = new AdsVideoView(mWebView.getContext(), this, Uri.parse(videoUrl), progressType, shouldCloseOnClickthrough, visitSite);
        mVideoCompleteCallback = callback;

        // we should present video in fullscreen translucent container if inline or expanded banner is expanded
        if (isResizedUpBanner() || isExpandedBanner()) {
            presentVideoViewWithinAdVideoContainer();
        } else {
            if (mContainer != null && !isExpandedBanner()) {
                mContainer.showAdOverlayCentred(mVideoView);
            }
        }

        // INVISIBLE keeps the web view's layout space while the video covers it; hideVideoView
        // makes it visible again.
        mWebView.setVisibility(View.INVISIBLE);
    }

    private void presentVideoViewWithinAdVideoContainer() {
        // The dialog gets this adapter's delegate id so that its close reaches
        // onUserRequestedClose; the cast expects the dialog to act as an AdContainer.
        Dialog activityTranslucentDialog = new InterstitialTranslucentDialog(mContext, mInterstitialContainerDelegateId.getId());
        mAdVideoContainer = (AdContainer)activityTranslucentDialog;

        mAdVideoContainer.showAdOverlayCentred(mVideoView);
        activityTranslucentDialog.show();

        // Notifies the delegate through onAdResized once the dialog is shown.
        mDelegate.onAdResized();
    }

    private void resumeViews() {
        if (mIsPaused) {
            mIsPaused = false;
        }

        // The mirror of pauseViews, except that the video restarts through start().
        if (mWebView != null) {
            mWebView.onResume();
        }

        if (mVideoView != null) {
            mVideoView.start();
        }

        if (mDelegate != null) {
            mDelegate.resumeCloseDelayTimer();
        }
    }

    /**
     * Converts the full display size to dips and sends it to the creative before the expanded
     * activity starts. For example, 1080x1920 pixels at density 3.0 gives 360x640 dips.
     */
    private void sendExpandSizeChange(MRAIDWebView webView){

        webView.getContext().getResources();
        DisplayMetrics metrics = webView.getContext().getResources().getDisplayMetrics();

        //Getting Screen width and height in dips
        float height_dips = metrics.heightPixels / metrics.density;
        float width_dips = metrics.widthPixels / metrics.density;

        //Firing change event to mraid front-end
        com.meldelix.sdk.mobileads.mraid.MRAIDBridge bridge = webView.getBridge();
        bridge.sendChangeEvent(bridge.createJsonForSizechange(width_dips, height_dips).toString());
    }

    //endregion

    //region potected methods

    protected FacebookDelegate getFacebookDelegate() {
        return null;
    }
    //endregion

    //region Private helpers
    private void updateCloseButton(final DismissalOptions.CloseButtonPosition position) {
        // Does nothing without an inline container. It hides the button under custom close or when
        // the delegate disallows closing, and otherwise shows it at the given position.
        if (mContainer != null) {
            if (mUseCustomClose || (mDelegate != null && !mDelegate.isCloseAllowed())) {
                mContainer.hideCloseButton();
            }
            else {
                mContainer.showCloseButton(position);
            }
        }
    }

    private void setUseCustomClose(final boolean useCustomClose) {
        mUseCustomClose = useCustomClose;

        // Applies the change to the current container right away.
        updateCloseButton(DismissalOptions.CloseButtonPosition.NONE);
    }
    //endregion

    private class MRAIDCreativeAdapterMRAIDDelegate extends MRAIDBaseDelegate {
        public void onLoaded(final MRAIDWebView view) {
            if (mDelegate != null) {
                // Only the first outcome of all loads reaches the delegate, because mLoadComplete
                // is shared.
                if (!mLoadComplete) {
                    mDelegate.onLoadedAd(MRAIDCreativeAdapter.this, null);
                }
            }

            mLoadComplete = true;
            // Sends the current size to the creative after every load, including reloads after a
            // collapse.
            mWebView.getBridge().fireSizeChangeEvent(mWebView);
        }

        public void onFailedToLoad(final MRAIDWebView view) {
            if (mDelegate != null) {
                if (!mLoadComplete) {
                    mDelegate.onFailedToLoadAd(MRAIDCreativeAdapter.this, "Unable to load MRAID", null);
                }
            }

            mLoadComplete = true;
        }

        public void close(final MRAIDWebView view) {
            // An inline ad that is resized gets its bounds restored and a collapse notice, and the
            // creative gets its default size in dips.
            if(mPlacementType == MRAIDWebView.PlacementType.Inline && mWebView.getViewState() == MRAIDWebView.ViewState.Resized) {
                undoResizeChanges();

                mDelegate.onAdCollapsed();

                // fire event to JS side
                if(defaultDimensions != null) {
                    float widthInDips = Dips.pixelsToFloatDips(defaultDimensions.w, mWebView.getContext());
                    float heightInDips = Dips.pixelsToFloatDips(defaultDimensions.h, mWebView.getContext());
                    MRAIDBridge bridge = mWebView.getBridge();
                    bridge.sendChangeEvent(bridge.createJsonForSizechange(widthInDips, heightInDips).toString());
                }

            }

            // Normal close handling then runs; for an unexpanded inline ad it does nothing
            // further.
            handleClose();
        }

        public void collapse(MRAIDWebView view) {
            handleCloseExpanded();

            // Reads mWebView after handleCloseExpanded, so the size event goes to the freshly
            // built web view.
            mWebView.getBridge().fireSizeChangeEvent(mWebView);
        }

        public boolean expand(final MRAIDWebView view) {
            // Needs an inline container. The web view leaves it and reaches the activity's
            // container through onAdContainerCreated. Returns false when there is no inline
            // container.
            if (null != mContainer) {
                ((ViewGroup)mWebView.getParent()).removeView(mWebView);
                // Set before the activity starts so that destroyAd and hide events during the
                // switch are ignored.
                mIsExpanded = true;

                Intent intent = new Intent(mContext, InterstitialActivity.class);
                intent.putExtra("DELEGATE_ID", mInterstitialContainerDelegateId.getId());
                if (view.orientationProperties != null) {
                    // The creative's orientation properties travel to the activity as a JSON
                    // string.
                    intent.putExtra("orientationProperties", view.orientationProperties.toString());
                }

                //Send Native Expanded changedSize
                sendExpandSizeChange(view);
                mContext.startActivity(intent);

                return true;
            }
            return false;
        }

        public int getStatusBarHeight(final Context context) {
            int result = 0;
            // Looks up the platform's status bar dimension and returns 0 when it does not exist.
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
            return result;
        }

        public MRAIDSupportedFeatures getSupportedFeatures(final MRAIDWebView view) {
            // Calendar support is tied to having a Facebook delegate.
            boolean isCalendarSupported = getFacebookDelegate() != null;
            return new MRAIDSupportedFeatures(mContext, isCalendarSupported);
        }

        public void openMRAID(MRAIDWebView view, String url) {
            // Swaps in a new Interstitial-placement web view that loads the given URL, then starts
            // the activity, whose container shows it. mMRAIDContent is unchanged, so a later
            // collapse reloads the original creative.
            if (mContainer != null ) {
                mIsExpanded = true;
                ((ViewGroup)mWebView.getParent()).removeView(mWebView);
                mWebView.removeAllViews();
                mWebView.destroy();
                mWebView = null;

                mWebView = new MRAIDWebView(mContext, new MRAIDCreativeAdapterMRAIDDelegate(), mAd.getAdSlotType() != LineItem.AdSlotType.Banner && mAd.getAdSlotType() != LineItem.AdSlotType.DynamicAdPlacement);
                mWebView.setMRAIDInternalEnabled(supportsInternalFeatures());
                mWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);
                mWebView.loadMRAIDContent(new MRAIDContent(url, null, mContext));

                Intent intent = new Intent(mContext, InterstitialActivity.class);
                intent.putExtra("DELEGATE_ID", mInterstitialContainerDelegateId.getId());
                mContext.startActivity(intent);
            }
        }

        public void openURL(final MRAIDWebView view, final String url) {
            openWithUrl(url, true);
        }

        public void useCustomClose(final MRAIDWebView view, final boolean useCustomClose) {
            setUseCustomClose(useCustomClose);
        }

        public boolean showView(final MRAIDWebView view, final View viewToShow) {
            if (mContainer != null) {
                // GONE removes the web view from layout while another view is overlaid, unlike the
                // INVISIBLE used for video.
                mWebView.setVisibility(View.GONE);
                mContainer.showAdOverlayCentred(viewToShow);
                return true;
            }
            return false;
        }

        public void hideView(final MRAIDWebView view, final View viewToHide) {
            if (mContainer != null) {
                mContainer.hideOverlay(viewToHide);
                mWebView.setVisibility(View.VISIBLE);
            }
        }

        public boolean playVideo(final MRAIDWebView view, final String videoUrl, final MRAIDDelegate.PlayVideoCallback onCompleteCallback) {
            MRAIDCreativeAdapter.this.playVideo(videoUrl, onCompleteCallback);
            // Always returns true; success or failure reaches the creative through the callback.
            return true;
        }

        public boolean showFullscreenAd(final MRAIDWebView view) {
            // A click is reported only when the delegate opened the full-screen ad.
            if (mDelegate != null && mDelegate.openFullscreenAd()) {
                mDelegate.onClickedAd(MRAIDCreativeAdapter.this);
                mReportService.reportClick(mAd, null);
                return true;
            }
            return false;
        }

        public boolean showFacebookRequestDialog(final Map<String, String> options,
                final MRAIDDelegate.FacebookRequestDialogCallback callback) {
            FacebookDelegate delegate = getFacebookDelegate();
            if (delegate != null) {
                delegate.showRequestDialog(mContext, options, callback);
            }
            // Returns true even when no Facebook delegate exists and nothing is shown.
            return true;
        }

        public void credit(final MRAIDWebView view, final String providerId, final String providerPayload) {
            // The provider payload is updated only when both the id and the payload are non-empty;
            // the delegate is notified either way.
            if (!TextUtils.isEmpty(providerId) && !TextUtils.isEmpty(providerPayload)) {
                mAd.getIncentivizedCredit().updateProviderPayload(providerId, providerPayload);
            }

            if (mDelegate != null) {
                mDelegate.onIncentivizedAdCredit();
            }

            if (null != mAdConfiguration && null != mAdConfiguration.getRemoteService() && null != mAd) {
                String vic = null;
                // The vic value stays null when there is no ad content.
                if (null != mContent) {
                    vic = mContent.getVic();
                }

                mAdConfiguration.getRemoteService().verifyRewardGrant(mContext, mAd.getIncentivizedCredit(), vic, 0);
            }
        }

        public void report(final MRAIDWebView view, final String eventUrl, final JSONObject options) {
            mReportService.report(mAd, eventUrl, options);
        }

        public void reportAdConsent(final JSONObject options) {
            mReportService.reportConsent(mAd, options);
        }

        public void proceed(final MRAIDWebView view) {
            if (mDelegate != null) {
                mDelegate.handleSerialW2EProceed();
            }
        }

        private int getRelativeLeft(View myView) {
            // Adds left offsets up the parent chain until the parent is the root, giving a
            // position relative to the root. For example, left 10 inside a parent at left 30 whose
            // parent is the root gives 40.
            if (myView.getParent() == myView.getRootView())
                return myView.getLeft();
            else
                return myView.getLeft() + getRelativeLeft((View) myView.getParent());
        }

        private int getRelativeTop(View myView) {
            if (myView.getParent() == myView.getRootView())
                return myView.getTop();
            else
                return myView.getTop() + getRelativeTop((View) myView.getParent());
        }

        private boolean isValidResizePlacement(MRAIDWebView webView, JSONObject props){
            try {
                // Any missing key makes the JSON getters throw; the exception is caught below and
                // the placement counts as invalid.
                boolean allowOffscreen = props.getBoolean("allowOffscreen");

                ViewGroup rootView = (ViewGroup)webView.getRootView();
                // The root view's bounds stand for the usable screen area.
                Rect unionRect = new Rect(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom());

                int offsetX = Dips.dipsToIntPixels(props.getInt("offsetX"), mWebView.getContext());
                int offsetY = Dips.dipsToIntPixels(props.getInt("offsetY"), mWebView.getContext());
                int width = Dips.dipsToIntPixels(props.getInt("width"), mWebView.getContext());
                int height = Dips.dipsToIntPixels(props.getInt("height"), mWebView.getContext());

                ViewGroup parentView;
                // After the first resize the web view sits in resizedBannerHolder, so placement is
                // measured from the original banner parent when one was recorded.
                if (originalParentView != null)
                    parentView = originalParentView;
                else
                    parentView = (ViewGroup) mWebView.getParent();

                int x = getRelativeLeft(parentView) + offsetX;
                int y = getRelativeTop(parentView) + offsetY;

                // Offscreen placement is valid only with a top-right custom close, and only that
                // corner (x + width, y) has to lie within the root.
                if(allowOffscreen) {
                    String customClosePosition = props.getString("customClosePosition");
                    if (customClosePosition == null || !customClosePosition.equals("top-right"))
                        return false;

                    if (unionRect.contains(x + width, y))
                        return true;
                    else {
                        Log.e(LOG_TAG, "Allow Offscreen was true, but close-button was out of bounds");
                        return false;
                    }
                }

                // Otherwise the box must fit, either as given or moved up by its overflow. For
                // example, with root height 1000, y 900 and height 200, the overflow is 100, so
                // newY is 800 and the box spans 800 to 1000.
                if(unionRect.contains(new Rect(x, y, x + width, y + height))){
                    return true;
                }else{
                    int newY = y - Math.abs((y + height) - (unionRect.height()));
                    if(unionRect.contains(new Rect(x, newY, x + width, newY + height))){
                        return true;
                    }else{
                        return false;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        public boolean resize(final MRAIDWebView view, final JSONObject props, final MRAIDBridge bridge){

            //valid params?
            if (!isValidResizePlacement(view, props)) {
                String errorMessage = "MRAID resize() error: invalid resize placement received";
                Log.e(LOG_TAG, errorMessage);
                bridge.sendErrorEvent(MRAIDBridge.encodeAndQuoteAsJavascriptParameter(errorMessage));
                return false;
            }

            //ok this is a resize purely on a banner style inline creative?
            if (mPlacementType == MRAIDWebView.PlacementType.Inline) {

                //backup original mWebView placement
                if (defaultDimensions == null) {
                    int x = getRelativeLeft(mWebView);
                    int y = getRelativeTop(mWebView);
                    int width = mWebView.getWidth();
                    int height = mWebView.getHeight();
                    defaultDimensions = new BannerDimensions(x, y, width, height);
                }

                try{
                    int offsetX = Dips.dipsToIntPixels(props.getInt("offsetX"), mWebView.getContext());
                    int offsetY = Dips.dipsToIntPixels(props.getInt("offsetY"), mWebView.getContext());
                    int width = Dips.dipsToIntPixels(props.getInt("width"), mWebView.getContext());
                    int height = Dips.dipsToIntPixels(props.getInt("height"), mWebView.getContext());
                    boolean allowOffscreen = props.getBoolean("allowOffscreen");


                    ViewGroup rootView = (ViewGroup) view.getRootView();
                    ViewGroup parentView = (ViewGroup) mWebView.getParent();
                    // Recorded only when the parent is a BannerView; validation then measures from
                    // it.
                    if (parentView instanceof BannerView) {
                        originalParentView = parentView;
                    }

                    //Firing resize event to mraid front-end
                    bridge.sendChangeEvent(bridge.createJsonForSizechange(Dips.pixelsToFloatDips(width, mWebView.getContext()), Dips.pixelsToFloatDips(height, mWebView.getContext())).toString());

                    //Check if this is the first resize or not
                    if (resizedBannerHolder == null){
                        // With root height 1000, parent top 900, offsetY 0 and height 200, offsetY
                        // becomes -100 and is saved for later resizes.
                        if (!allowOffscreen){
                            int x = getRelativeLeft(parentView) + offsetX;
                            int y = getRelativeTop(parentView) + offsetY;

                            Rect unionRect = new Rect(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom());

                            if (!unionRect.contains(new Rect(x, y, x + width, y + height))) {
                                if(!allowOffscreen){
                                    int newY = y - Math.abs((y + height) - (unionRect.height()));
                                    if(unionRect.contains(new Rect(x, newY, x + width, newY + height))){ //is with y position tweaked the new container within screen real-estate
                                        bottomExpansion = true;
                                        offsetY -= Math.abs((y + height) - (unionRect.height()));
                                        yBottomExpansionOffset = offsetY;
                                    }
                                }

                            }
                        }

                        // The holder is added to the root view so that margins can place the web
                        // view anywhere over the app's layout.
                        resizedBannerHolder = new RelativeLayout(view.getContext());
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        resizedBannerHolder.setLayoutParams(layoutParams);

                        //remove from parent container
                        parentView.removeView(mWebView);

                        //Change layout properties
                        resizedBannerHolder.addView(mWebView);
                        rootView.addView(resizedBannerHolder);
                        // The cast expects the web view to have RelativeLayout params once it sits
                        // in the holder.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
                        params.width = width;
                        params.height = height;
                        params.leftMargin = getRelativeLeft(parentView) + offsetX;
                        params.topMargin = getRelativeTop(parentView) + offsetY;
                        mWebView.setLayoutParams(params);

                        resizedBannerHolder.setGravity(Gravity.TOP | Gravity.LEFT);
                        //Fire resized event to model.
                        mDelegate.onAdResized();

                        return true;
                    } else {
                        if (bottomExpansion)
                            offsetY = yBottomExpansionOffset;

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
                        params.width = width;
                        params.height = height;
                        // Later resizes place the web view from its saved original position rather
                        // than from the parent's.
                        params.leftMargin = defaultDimensions.x + offsetX;
                        params.topMargin = defaultDimensions.y + offsetY;
                        mWebView.setLayoutParams(params);

                        resizedBannerHolder.setGravity(Gravity.TOP | Gravity.LEFT);
                        //Fire resized event to model.
                        mDelegate.onAdResized();
                        return true;
                    }

                } catch (Exception exception) {
                    // Any exception, including a missing key or a failed cast, becomes an error
                    // event for the creative.
                    String errorMessage = "MRAID resize() error" + exception.getMessage();
                    Log.w(LOG_TAG, errorMessage, exception);
                    bridge.sendErrorEvent(MRAIDBridge.encodeAndQuoteAsJavascriptParameter(errorMessage));
                    return false;
                }
            }

            return false;
        }

        private void undoResizeChanges(){
            try{
                //reset layout params

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
                // Only size and margins are reset; the web view stays in resizedBannerHolder, so
                // later resizes take the second branch.
                params.width = defaultDimensions.w;
                params.height = defaultDimensions.h;
                params.topMargin = defaultDimensions.y;
                params.leftMargin = defaultDimensions.x;
                mWebView.setLayoutParams(params);

            }catch (Exception exception){
                // A failure, for instance when no default dimensions exist, is logged instead of
                // thrown.
                String errorMessage = "Unable to undo resize changes";
                Log.e(LOG_TAG, errorMessage, exception);
            }
        }
    }
}
