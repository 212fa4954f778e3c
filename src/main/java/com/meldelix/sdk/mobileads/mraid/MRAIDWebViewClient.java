/*
 * Forwards page-finished, load-error and URL-override events to the MRAIDWebView that hosts the
 * WebView, and also lets DefaultWebViewClient handle each of them. For URL overrides, the view's
 * MRAIDBridge is asked first, and a load halts if either the bridge or the default client claims
 * it. Page starts go to an instrumentation entry point after the default handling.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.DefaultWebViewClient;

import io.embrace.android.embracesdk.internal.instrumentation.bytecode.WebViewClientBytecodeEntrypoint;

class MRAIDWebViewClient extends DefaultWebViewClient {




    @Override
	public void onPageFinished(WebView view, String url) {
        if (view instanceof MRAIDWebView) {
            ((MRAIDWebView) view).onPageFinished(url);
        }

		super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        WebViewClientBytecodeEntrypoint.onPageStarted(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (view instanceof MRAIDWebView) {
            ((MRAIDWebView) view).onFailedToStart();
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean returnValue = false;
        // Views that are not MRAIDWebView skip the bridge entirely, so only the default client
        // decides.
        if (view instanceof MRAIDWebView) {
            MRAIDBridge bridge = ((MRAIDWebView) view).getBridge();

            // If we are handling the URL, we need to return true (halt processing)
            returnValue = bridge.overrideUrlLoading(url);
        }

        // Otherwise fall back to the default handling
        return (returnValue || super.shouldOverrideUrlLoading(view, url));
    }

}
