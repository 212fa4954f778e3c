package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The web view first-party creatives render in: JavaScript on, no zoom, and scrolling that can be
 * turned off so a creative stays where it is placed.
 */
public class WebAdView extends WebView {

    private static final String MIME_TYPE = "text/html";
    private static final String ENCODING = "UTF-8";

    @SuppressLint("SetJavaScriptEnabled")
    public WebAdView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setScrollingEnabled(boolean enabled) {
        setVerticalScrollBarEnabled(enabled);
        setHorizontalScrollBarEnabled(enabled);
        if (enabled) {
            setOnTouchListener(null);
        } else {
            // A move is swallowed; taps still reach the page.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        }
    }

    public void loadHTMLData(String baseUrl, String html) {
        loadDataWithBaseURL(baseUrl, html, MIME_TYPE, ENCODING, null);
    }
}
