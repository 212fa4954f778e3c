package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Convenience class for enabling development mode.
 */
public class DevelopmentModeController {
    private static final String LOG_TAG = "DevelopmentModeController";

    /**
     * Once set there is no way to turn it off for the life of the process.
     */
    private static boolean mIsEnabled;

    /**
     * Begin operating in development mode and enable logging.
     */
    public static void start() {
        // Turns on logging as well; AdLog stays enabled even for callers that later check only
        // isEnabled.
        mIsEnabled = true;
        AdLog.setEnabled(true);
        AdLog.d(LOG_TAG, "Development Mode started");
    }

    /**
     * Convenience method to see if development mode is enabled.
     *
     * @return <code>true</code> if development mode is enabled, <code>false</code> otherwise.
     */
    public static boolean isEnabled() {
        return mIsEnabled;
    }
}
