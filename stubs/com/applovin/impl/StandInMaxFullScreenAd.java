// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), written from its callers in this project.
// Not an SDK class: what the stand-in's interstitial and rewarded ads share.
package com.applovin.impl;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

import java.util.HashMap;
import java.util.Map;

/** A full-screen ad: loads one plain ad, shows it once, and closes it after a while. */
public abstract class StandInMaxFullScreenAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private boolean loading;
    private boolean showing;
    private boolean destroyed;

    protected StandInMaxFullScreenAd(String adUnitId, MaxAdFormat format) {
        StandInMaxNetwork.checkAdUnitId(adUnitId);
        this.adUnitId = adUnitId;
        this.format = format;
    }

    protected abstract MaxAdListener listener();

    public String getAdUnitId() { return adUnitId; }

    public void setRevenueListener(MaxAdRevenueListener listener) { this.revenueListener = listener; }

    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }

    public void setLocalExtraParameter(String key, Object value) { localExtraParameters.put(key, value); }

    public Object getLocalExtraParameter(String key) { return localExtraParameters.get(key); }

    public boolean isReady() { return loadedAd != null && !destroyed; }

    public void loadAd() {
        if (destroyed || loading || showing) {
            return;
        }
        loading = true;
        StandInMaxNetwork.load(adUnitId, format, new HashMap<>(extraParameters), null, (ad, error) -> {
            loading = false;
            if (destroyed) {
                return;
            }
            MaxAdListener listener = listener();
            if (error != null) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
            } else {
                loadedAd = ad;
                if (listener != null) listener.onAdLoaded(ad);
            }
        });
    }

    /** Shows the loaded ad; onCompleted runs when it was watched to its end, before it hides. */
    protected void show(Activity activity, java.util.function.Consumer<MaxAd> onCompleted) {
        MaxAdListener listener = listener();
        if (showing) {
            if (listener != null) listener.onAdDisplayFailed(loadedAd, StandInMaxNetwork.error(
                    StandInMaxNetwork.ERROR_CODE_FULLSCREEN_AD_ALREADY_SHOWING, "Another ad is already showing", 0));
            return;
        }
        if (!isReady() || activity == null) {
            if (listener != null) listener.onAdDisplayFailed(loadedAd, StandInMaxNetwork.error(
                    StandInMaxNetwork.ERROR_CODE_FULLSCREEN_AD_NOT_READY, "Ad not ready", 0));
            return;
        }
        final MaxAd ad = loadedAd;
        loadedAd = null;
        showing = true;
        // The ad is only a dark gray View in a full-screen Dialog on the given activity, with no
        // creative, and a tap anywhere on it counts as a click.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View content = new View(activity);
        content.setBackgroundColor(Color.DKGRAY);
        content.setOnClickListener(v -> {
            MaxAdListener l = listener();
            if (l != null) l.onAdClicked(ad);
        });
        dialog.setContentView(content);
        dialog.setOnDismissListener(d -> {
            showing = false;
            MaxAdListener l = listener();
            if (l != null) l.onAdHidden(ad);
        });
        dialog.show();
        if (listener != null) listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        // A real MAX ad stays until the user closes it, but here the dialog dismisses itself after
        // FULL_SCREEN_DURATION_MS. Only that timed close counts as completed, so an earlier
        // dismissal, such as a back press, gives onAdHidden without onCompleted.
        StandInMaxNetwork.MAIN.postDelayed(() -> {
            if (dialog.isShowing()) {
                if (onCompleted != null) onCompleted.accept(ad);
                dialog.dismiss();
            }
        }, StandInMaxNetwork.FULL_SCREEN_DURATION_MS);
    }

    public void destroy() {
        destroyed = true;
        loadedAd = null;
        revenueListener = null;
    }
}
