package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import java.util.Map;

/**
 * What an MRAID web view asks of the adapter that hosts it: load results, and the commands its
 * creative sends through the bridge.
 */
public interface MRAIDDelegate {

    /**
     * Told once a video played by playVideo ends or fails.
     */
    interface PlayVideoCallback {
        void onComplete(boolean success, String error);
    }

    /**
     * Told the outcome of a Facebook request dialog.
     */
    interface FacebookRequestDialogCallback {
        void onComplete(boolean success, String result);
    }

    void onLoaded(MRAIDWebView view);

    void onFailedToLoad(MRAIDWebView view);

    void close(MRAIDWebView view);

    void collapse(MRAIDWebView view);

    boolean expand(MRAIDWebView view);

    boolean resize(MRAIDWebView view, JSONObject properties, MRAIDBridge bridge);

    int getStatusBarHeight(Context context);

    MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView view);

    void openMRAID(MRAIDWebView view, String url);

    void openURL(MRAIDWebView view, String url);

    void useCustomClose(MRAIDWebView view, boolean useCustomClose);

    boolean showView(MRAIDWebView view, View viewToShow);

    void hideView(MRAIDWebView view, View viewToHide);

    boolean playVideo(MRAIDWebView view, String videoUrl, PlayVideoCallback callback);

    boolean showFullscreenAd(MRAIDWebView view);

    boolean showFacebookRequestDialog(Map<String, String> options, FacebookRequestDialogCallback callback);

    void credit(MRAIDWebView view, String providerId, String providerPayload);

    void report(MRAIDWebView view, String eventUrl, JSONObject options);

    void reportAdConsent(JSONObject options);

    void proceed(MRAIDWebView view);
}
