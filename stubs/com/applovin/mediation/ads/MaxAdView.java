// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), written from its callers in this project.
package com.applovin.mediation.ads;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.impl.StandInMaxNetwork;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * A banner (or MREC) view for one ad unit: loads a plain ad, and pays its revenue when the ad is on
 * screen.
 */
public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final MaxAdViewConfiguration configuration;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private boolean revenuePaid;
    private boolean autoRefresh = true;
    private boolean destroyed;

    public MaxAdView(String adUnitId) {
        this(adUnitId, MaxAdFormat.BANNER, null);
    }

    public MaxAdView(String adUnitId, MaxAdFormat format) {
        this(adUnitId, format, null);
    }

    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        this(adUnitId, MaxAdFormat.BANNER, configuration);
    }

    private MaxAdView(String adUnitId, MaxAdFormat format, MaxAdViewConfiguration configuration) {
        super(StandInMaxNetwork.context());
        StandInMaxNetwork.checkAdUnitId(adUnitId);
        this.adUnitId = adUnitId;
        this.format = format;
        this.configuration = configuration;
    }

    public String getAdUnitId() { return adUnitId; }

    public MaxAdViewConfiguration getConfiguration() { return configuration; }

    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }

    public void setRevenueListener(MaxAdRevenueListener listener) { this.revenueListener = listener; }

    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }

    public void setLocalExtraParameter(String key, Object value) { localExtraParameters.put(key, value); }

    public Object getLocalExtraParameter(String key) { return localExtraParameters.get(key); }

    /**
     * Here stopAutoRefresh and startAutoRefresh only set a flag that no other code reads, so
     * nothing ever reloads the banner, unlike MAX, which refreshes a shown banner on a timer while
     * auto-refresh is on.
     */
    public void stopAutoRefresh() { autoRefresh = false; }

    public void startAutoRefresh() { autoRefresh = true; }

    public boolean isAutoRefreshEnabled() { return autoRefresh; }

    public void loadAd() {
        if (destroyed) {
            return;
        }
        StandInMaxNetwork.load(adUnitId, format, new HashMap<>(extraParameters), null, (ad, error) -> {
            if (destroyed) {
                return;
            }
            if (error != null) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
                return;
            }
            loadedAd = ad;
            revenuePaid = false;
            removeAllViews();
            // The stub fills the view with a plain light gray View in place of the creative,
            // unlike MAX, which renders the ad that the winning network served.
            View content = new View(getContext());
            content.setBackgroundColor(Color.LTGRAY);
            content.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(ad);
            });
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (listener != null) listener.onAdLoaded(ad);
            payRevenueIfShown();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        payRevenueIfShown();
    }

    private void payRevenueIfShown() {
        if (destroyed || revenuePaid || loadedAd == null || !isAttachedToWindow()) {
            return;
        }
        revenuePaid = true;
        // The revenue comes after the impression, not inside the call that shows the view.
        MaxAd shown = loadedAd;
        post(() -> {
            if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        revenueListener = null;
        removeAllViews();
    }
}
