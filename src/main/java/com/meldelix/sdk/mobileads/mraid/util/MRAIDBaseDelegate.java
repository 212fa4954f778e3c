/*
 * Gives every MRAIDDelegate method a default: void methods do nothing, boolean ones return false,
 * the status bar height is 0, and calendar is reported as unsupported. Because MRAIDBridge sets
 * Expanded or Resized only when expand or resize returns true, a subclass that does not override
 * them leaves the view state unchanged.
 */
package com.meldelix.sdk.mobileads.mraid.util;

import android.content.Context;
import android.view.View;

import com.meldelix.sdk.mobileads.mraid.MRAIDBridge;
import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

import org.json.JSONObject;

import java.util.Map;

/**
 * An MRAIDDelegate that ignores every command and refuses the ones that answer; subclasses
 * override what they handle.
 */
public abstract class MRAIDBaseDelegate implements MRAIDDelegate {

    public void onLoaded(MRAIDWebView view) {
    }

    public void onFailedToLoad(MRAIDWebView view) {
    }

    public void close(MRAIDWebView view) {
    }

    public void collapse(MRAIDWebView view) {
    }

    public boolean expand(MRAIDWebView view) {
        // False keeps the view out of Expanded.
        return false;
    }

    public boolean resize(MRAIDWebView view, JSONObject properties, MRAIDBridge bridge) {
        return false;
    }

    public int getStatusBarHeight(Context context) {
        return 0;
    }

    public MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView view) {
        // Telephony is still checked on the view's context; only calendar is fixed to false.
        return new MRAIDSupportedFeatures(view.getContext(), false);
    }

    public void openMRAID(MRAIDWebView view, String url) {
    }

    public void openURL(MRAIDWebView view, String url) {
    }

    public void useCustomClose(MRAIDWebView view, boolean useCustomClose) {
    }

    public boolean showView(MRAIDWebView view, View viewToShow) {
        return false;
    }

    public void hideView(MRAIDWebView view, View viewToHide) {
    }

    public boolean playVideo(MRAIDWebView view, String videoUrl, PlayVideoCallback callback) {
        // The callback is never called, so the page gets no video complete event.
        return false;
    }

    public boolean showFullscreenAd(MRAIDWebView view) {
        return false;
    }

    public boolean showFacebookRequestDialog(Map<String, String> options, FacebookRequestDialogCallback callback) {
        return false;
    }

    public void credit(MRAIDWebView view, String providerId, String providerPayload) {
    }

    public void report(MRAIDWebView view, String eventUrl, JSONObject options) {
    }

    public void reportAdConsent(JSONObject options) {
    }

    public void proceed(MRAIDWebView view) {
    }
}
