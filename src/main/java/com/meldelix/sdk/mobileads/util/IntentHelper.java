/*
 * Opens a URI with an ACTION_VIEW intent from any kind of context. It reports success as a
 * boolean; a missing handler or refused permission does not throw.
 */
package com.meldelix.sdk.mobileads.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentHelper {
    private static final String LOG_TAG = IntentHelper.class.getSimpleName();

    private IntentHelper() { }

    /** Opens the URI in the browser (or the app that handles it); false when nothing could open it. */
    public static boolean launchBrowser(Context context, String uri) {
        if (context == null || uri == null || uri.isEmpty()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an Activity, such as the application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            AdLog.w(LOG_TAG, "No activity to open " + uri + ": " + e.getMessage());
            return false;
        }
    }
}
