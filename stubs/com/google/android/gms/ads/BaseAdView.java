// Stand-in for the Google Mobile Ads SDK (play-services-ads), written from its callers in this project.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.internal.StandInAdServer;

/**
 * A banner view: loads one plain ad per request, counts its impression (and its value) when the
 * view is on screen, and reports clicks on it.
 */
public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean impressionCounted;
    private boolean destroyed;
    private int requestCount;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on BaseAdView.");
        }
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public AdSize getAdSize() { return adSize; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public AdListener getAdListener() { return adListener; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    /**
     * Unlike the SDK, which fetches a creative from Google's ad servers, this stub takes its
     * answer from StandInAdServer on the main thread and shows a plain light-gray view as the ad.
     */
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        final int request_ = ++requestCount;
        StandInAdServer.request(adUnitId, request, (info, error) -> {
            if (destroyed || request_ != requestCount) {
                return;
            }
            if (error != null) {
                if (adListener != null) adListener.onAdFailedToLoad(error);
                return;
            }
            responseInfo = info;
            impressionCounted = false;
            removeAllViews();
            View content = StandInAdServer.content(getContext(), Color.LTGRAY);
            content.setOnClickListener(v -> {
                if (adListener != null) {
                    adListener.onAdClicked();
                    adListener.onAdOpened();
                }
            });
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (adListener != null) adListener.onAdLoaded();
            countImpressionIfShown();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        countImpressionIfShown();
    }

    private void countImpressionIfShown() {
        if (destroyed || impressionCounted || responseInfo == null || !isAttachedToWindow()) {
            return;
        }
        impressionCounted = true;
        if (adListener != null) adListener.onAdImpression();
        // The paid event comes after the impression, not inside the call that shows the view.
        ResponseInfo shown = responseInfo;
        post(() -> {
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(StandInAdServer.adValue(shown));
        });
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
        onPaidEventListener = null;
        removeAllViews();
    }
}
