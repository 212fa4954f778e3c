package com.meldelix.sdk.mobileads.mraid.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Sends the user to a click URL outside the ad: the system picks the app for it (browser, store,
 * deep link).
 */
public class URLRedirect {
    private static final String LOG_TAG = URLRedirect.class.getSimpleName();

    private final String mUrl;

    public URLRedirect(String url) {
        mUrl = url;
    }

    /**
     * @return true when an app was started for the URL.
     */
    public boolean open(Context context) {
        if (context == null || TextUtils.isEmpty(mUrl)) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            AdLog.w(LOG_TAG, "No app can open " + mUrl);
            return false;
        }
    }
}
