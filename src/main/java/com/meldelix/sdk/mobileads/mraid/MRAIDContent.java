package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.AdContent;

/**
 * The creative an MRAID web view loads: either HTML (with the base URL its relative links resolve
 * against) or a URL to load.
 */
public class MRAIDContent {

    private final String mUrl;
    private final String mHtml;
    private final Context mContext;

    /**
     * @param url  the page to load, or the base URL of the HTML when html is given.
     * @param html the creative's HTML, or null to load the URL.
     */
    public MRAIDContent(String url, String html, Context context) {
        mUrl = url;
        mHtml = html;
        mContext = context;
    }

    public static MRAIDContent createFromAdContent(AdContent adContent, Context context) {
        if (adContent == null) {
            return new MRAIDContent(null, null, context);
        }
        if (adContent.getPayloadType() == AdContent.PayloadType.HTML) {
            return new MRAIDContent(adContent.getPayloadBaseUrl(), adContent.getPayload(), context);
        }
        return new MRAIDContent(adContent.getPayload(), null, context);
    }

    String getUrl() {
        return mUrl;
    }

    String getHtml() {
        return mHtml;
    }
}
