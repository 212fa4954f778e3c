package com.meldelix.sdk.mobileads;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.mobileads.mraid.util.URLRedirect;

/**
 * The default policy of ad web views: a link the page opens (http, https, market, intent...) is
 * handed to the system (browser or store) rather than loaded in the ad.
 */
public class DefaultWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null || url.startsWith("about:") || url.startsWith("data:")
                || url.startsWith("javascript:")) {
            return false;
        }
        return new URLRedirect(url).open(view.getContext());
    }
}
