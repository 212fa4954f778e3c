/*
 * Builds an AdsVideoView on load with the video's URI, progress style and click-through text, and
 * hands it to the delegate. The view then reports back through the ZAPVideoViewDelegate methods.
 * The first of did-load or failed-to-load settles loading, and any later one is ignored.
 * Visibility changes pause and restart playback, but not once the congrats view is up. Quartile
 * and stop reports go straight to the report service.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.video.ZAPVideoView;
import com.meldelix.sdk.mobileads.video.ZAPVideoViewDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 * First-party VIDEO creatives (watch to earn). The ad has loaded once its video is prepared. It
 * plays when shown; an incentivized video earns its credit when it plays to the end, and then
 * shows the congrats view, whose dismissal closes the ad.
 */
public class VideoCreativeAdapter extends BaseCreativeAdapter implements ZAPVideoViewDelegate,
        IncentivizedCongratsView.CongratsViewDelegate {

    private AdsVideoView mVideoView;
    private IncentivizedCongratsView mCongratsView;
    /**
     * Set by the first load result, so a second prepare or error callback does not report to the
     * delegate again.
     */
    private boolean mLoadComplete;

    public VideoCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService adReportService) {
        super(lineItem, delegate, adReportService);
    }

    @Override
    public void loadAd(Context context) {
        String visitSite = mAd.getWatchToEarnLocalizedValue(AdResource.string.default_click_through_message);
        // An empty or missing localized value falls back to the default message.
        if (TextUtils.isEmpty(visitSite)) {
            visitSite = AdResource.string.default_click_through_message;
        }
        mVideoView = new AdsVideoView(context, this, Uri.parse(mContent.getPayload()),
                mContent.getVideoProgressType(), mAd.isClickThroughEnabled(), visitSite);
        // This does not report the load; that waits for onVideoDidLoad or onVideoFailedToLoad.
        mDelegate.onCreatedView(mVideoView, this);
    }

    @Override
    public View getContent() {
        return mVideoView;
    }

    @Override
    public void showAd(AdContainer container) {
        // The container is kept for the congrats overlay, and it tells onAdVisible that the ad has
        // been shown.
        mContainer = container;
        mContainer.showAd(mVideoView);
        mVideoView.start();
    }

    @Override
    public void doExplicitClick() {
        doClick();
    }

    @Override
    public void onAdVisible() {
        // Resumes only after showAd has set a container and before the congrats view exists, so a
        // finished incentivized video does not play again behind it.
        if (mVideoView != null && mContainer != null && mCongratsView == null) {
            mVideoView.start();
        }
    }

    @Override
    public void onAdHidden() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    @Override
    public void destroyAd() {
        if (mVideoView != null) {
            mVideoView.stop();
            // The view is detached from its parent and the field is cleared, so later visibility
            // calls do nothing.
            ViewGroup parent = (ViewGroup) mVideoView.getParent();
            if (parent != null) {
                parent.removeView(mVideoView);
            }
            mVideoView = null;
        }
        if (mCongratsView != null) {
            mCongratsView.destroy();
            mCongratsView = null;
        }
        super.destroyAd();
    }

    //region ZAPVideoViewDelegate
    @Override
    public void onVideoDidLoad(ZAPVideoView view) {
        if (!mLoadComplete && mDelegate != null) {
            mLoadComplete = true;
            mDelegate.onLoadedAd(this, null);
        }
    }

    @Override
    public void onVideoFailedToLoad(ZAPVideoView view) {
        if (!mLoadComplete && mDelegate != null) {
            mLoadComplete = true;
            mDelegate.onFailedToLoadAd(this, "Unable to load video", null);
        }
    }

    @Override
    public void onVideoDidComplete(ZAPVideoView view) {
        if (mDelegate == null) {
            return;
        }
        // An incentivized video is credited before the congrats view appears, and closing waits
        // for onViewDismissed. Any other video asks to close right away.
        if (mAd.isIncentivized()) {
            mDelegate.onIncentivizedAdCredit();
            showCongratsView(view.getContext());
        } else {
            mDelegate.onCreativeAdapterRequestClose(this);
        }
    }

    @Override
    public void videoReportQuartile(int quartile) {
        mReportService.reportQuartile(mAd, quartile);
    }

    @Override
    public void videoReportStop(long duration, long playhead) {
        mReportService.reportStop(mAd, duration, playhead);
    }

    @Override
    public void onRedirectRequested(ZAPVideoView view) {
        // When the line item asks to close on click-through, playback stops first; doClick runs in
        // both cases.
        if (mAd.shouldCloseOnClickthrough()) {
            view.stop();
        }
        doClick();
    }
    //endregion

    private void showCongratsView(Context context) {
        Map<String, String> prizes = null;
        IncentivizedReward reward = mAd.getIncentivizedReward();
        // Prizes are passed only when the reward has both a type and a value; otherwise loadData
        // gets null.
        if (reward != null && reward.getType() != null && reward.getValue() != null) {
            prizes = new HashMap<>();
            prizes.put(IncentivizedCongratsView.Fields.TYPE, reward.getType());
            prizes.put(IncentivizedCongratsView.Fields.VALUE, String.valueOf(reward.getValue()));
        }
        mCongratsView = new IncentivizedCongratsView(context, this);
        mCongratsView.loadData(prizes);
        if (mContainer != null) {
            // Without a container, the congrats view is created but not shown.
            mContainer.showAdOverlayCentred(mCongratsView);
        }
    }

    @Override
    public void onViewDismissed() {
        if (mContainer != null && mCongratsView != null) {
            mContainer.hideOverlay(mCongratsView);
        }
        requestClose();
    }
}
