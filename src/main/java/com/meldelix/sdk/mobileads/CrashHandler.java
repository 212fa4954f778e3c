/*
 * Installs a process-wide default uncaught exception handler. When enabled, it records a
 * main-thread crash in private SharedPreferences as the exception class name, up to five stack
 * frames and a timestamp, then hands the crash to the handler that was installed before it. Later,
 * reportCrashDetailsIfNecessary reads the stored string back, splits it into type and trace, sends
 * it through AdReportService and removes the details once the report succeeds. The handler
 * instance and the static queries share static state, so registerCrashHandler must run first;
 * until then the queries return null, false or -1.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Custom CrashHandler.
 * <p/>
 * This class is responsible for registering itself to be the Java uncaught exception handler.
 */
public class CrashHandler implements java.lang.Thread.UncaughtExceptionHandler {
    
    private static final String LOG_TAG = "CrashHandler";

    private static final String CRASH_HANDLER_SHARED_PREFERENCES = "com.meldelix.sdk.mobileads.CrashHandler";
    private static final String CRASH_DETAILS = "crashDetails";
    private static final String CRASH_TIMESTAMP = "crashTimestamp";

    /**
     * Created lazily by getSharedPreferences and reused by every read and write.
     */
    private static volatile SharedPreferences sSharedPreferences;
    /**
     * Set only by the constructor, so it stays null until registerCrashHandler runs, and every
     * static accessor checks it first.
     */
    private static Context sContext;

    /**
     * Defaults to false, so until enableCrashHandler is called crashes are only logged and passed
     * on, never stored.
     */
    private static boolean sEnabled;
    /**
     * Set only after a successful commit, so it blocks any further crash in this process from
     * overwriting the stored details.
     */
    private static boolean sPersistedCrash; // Only allow one crash to be persisted before it is reported
    
    private static boolean sHandlerRegistered = false;

    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler(Context context) {
        sContext = context.getApplicationContext();
        // Captured before registerCrashHandler replaces the default, so uncaughtException can
        // chain to the earlier handler.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        sHandlerRegistered = true;
    }

    public static void enableCrashHandler() {
        AdLog.d(LOG_TAG, "Enabling crash handler");
        sEnabled = true;
    }

    @SuppressWarnings("unused")
    public static void registerCrashHandler(Context context) {
        // Later calls return early, so the handler is never chained to itself.
        if (sHandlerRegistered) { // only allow one registered handler
            return;
        }
        Thread.UncaughtExceptionHandler handler = new CrashHandler(context);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    public static void reportCrashDetailsIfNecessary(AdReportService service) {
        String crashDetailsStr = getCrashDetails();
        if (!TextUtils.isEmpty(crashDetailsStr)) {
            CrashDetails crashDetails = CrashDetails.deserialize(crashDetailsStr);
            if (crashDetails != null) { // and report
                try {
                    service.reportCrashDetails(crashDetails.mCrashType, crashDetails.mStackTrace);
                    // Only the details key is removed and the timestamp stays, so
                    // timeSinceLastCrashMs still works after a report. If the report throws, the
                    // details are kept and can be sent on a later call.
                    clearCrashVariables();
                } catch (Exception e) {
                    AdLog.w(LOG_TAG, "Failed to report crash details: " + e);
                }
            }
        }
    }

    private static long getLastCrashTimestamp() {
        if (sContext == null) {
            return -1;
        }
        // Returns -1 when no crash timestamp has been stored.
        return getSharedPreferences(sContext).getLong(CRASH_TIMESTAMP, -1);
    }

    public static long timeSinceLastCrashMs() {
        long ts = getLastCrashTimestamp();
        // Non-positive values such as -1 are returned unchanged. For example, a stored 1000 and a
        // current time of 6000 give 5000.
        if (ts > 0) {
            ts = System.currentTimeMillis() - getLastCrashTimestamp();
        }
        return ts;
    }

    public static String getCrashDetails() {
        if (sContext == null) {
            return null;
        }
        return getSharedPreferences(sContext).getString(CRASH_DETAILS, null);
    }

    private static synchronized void clearCrashVariables() {
        if (sContext == null) {
            AdLog.w(LOG_TAG, "context is null, can't clear crash variables");
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences(sContext).edit();
        editor.remove(CRASH_DETAILS);
        // apply writes in the background, which is enough here because no crash is in progress.
        editor.apply();
    }

    /**
     * True if {@link com.meldelix.sdk.mobileads.CrashHandler} caught a crash.
     *
     * @return true if the crash exists
     */
    public static boolean didLastSessionCrash() {
        if (sContext == null) {
            return false;
        }
        // Stays true until a successful report clears the details, even across later sessions.
        return !TextUtils.isEmpty(getCrashDetails());
    }

    /**
     * Synchronized so only one instance is ever created; the context only matters on the first
     * call.
     */
    private static synchronized SharedPreferences getSharedPreferences(Context context) {
        if (sSharedPreferences == null) {
            sSharedPreferences = context.getSharedPreferences(CRASH_HANDLER_SHARED_PREFERENCES,
                    Context.MODE_PRIVATE);
        }
        return sSharedPreferences;
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable throwable) {

        // A thread is treated as the main thread only if it is the main Looper's thread.
        boolean mainThread = thread == Looper.getMainLooper().getThread();

        AdLog.d(LOG_TAG, "Uncaught exception occurred: " + throwable.toString()
                + (mainThread ? "\nwas" : "\nnot")
                + " thrown from main thread"
                + ", crash handler " + (sEnabled ? "enabled" : "disabled"));

        // We are not interested in crashes from background threads
        if (mainThread && sEnabled) {
            persistCrashVariables(throwable);
        }
        // Without an earlier handler the method simply returns, so nothing else handles the crash.
        if (mDefaultHandler == null) {
            AdLog.i(LOG_TAG, "No default handler available");
            return;
        }
        // pass the crash on to the previously registered handler
        mDefaultHandler.uncaughtException(thread, throwable);
    }

    private synchronized void persistCrashVariables(Throwable throwable) {
        if (sPersistedCrash) { // already persisted crash details
            return;
        }
        if (sContext == null) {
            AdLog.w(LOG_TAG, "context is null, can't persist crash variables");
            return;
        }
        // Default to the original exception
        Throwable cause = throwable;
        // Unwraps only one level of cause. For example, a RuntimeException wrapping an IOException
        // stores the IOException.
        if (throwable.getCause() != null) {
            cause = throwable.getCause();
        }
        AdLog.d(LOG_TAG, "Attempting to persist the following crash data: " + cause.toString());

        CrashDetails crashDetails = new CrashDetails(cause);

        // This fallback stores only the timestamp and leaves sPersistedCrash false, so a later
        // crash can still store details.
        if (crashDetails.mCrashType == null || crashDetails.mStackTrace == null) {
            AdLog.d(LOG_TAG, "Invalid crash details, only persisting timestamp");
            // persist the timestamp
            SharedPreferences.Editor editor = getSharedPreferences(sContext).edit();
            editor.putLong(CRASH_TIMESTAMP, System.currentTimeMillis());
            // commit is synchronous and reports success, so the write finishes before control
            // passes to the default handler.
            if (!editor.commit()) {
                AdLog.i(LOG_TAG, "Failed to persist timestamp");
            }
            return;
        }
        // The timestamp and details share one editor, so they are committed together.
        SharedPreferences.Editor editor = getSharedPreferences(sContext).edit();
        editor.putLong(CRASH_TIMESTAMP, System.currentTimeMillis());
        editor.putString(CRASH_DETAILS, crashDetails.serialize());
        if (!editor.commit()) {
            AdLog.i(LOG_TAG, "Failed to persist crash details");
            return;
        }
        // Set only after a successful commit, so a failed write lets a later crash try again.
        sPersistedCrash = true;
        AdLog.d(LOG_TAG, "Persisted crash details: " + crashDetails.serialize());
    }

    /**
     * Holds the crash class name and a semicolon-joined trace, stored as the single string
     * type-trace.
     */
    private static class CrashDetails {
        private static final String CRASH_DETAILS_DELIMITER = "-";
        String mCrashType;
        String mStackTrace;

        CrashDetails(String crashType, String stackTrace) {
            mCrashType = crashType;
            mStackTrace = stackTrace;
        }

        CrashDetails(Throwable throwable) {
            if (throwable == null) {
                return;
            }
            StackTraceElement[] stackTraceElements = throwable.getStackTrace();
            // Keeps only the top five frames. With fewer frames the remaining slots stay null but
            // are still joined.
            String[] strTraces = new String[5];
            for (int i = 0; i < strTraces.length && i < stackTraceElements.length; i++) {
                strTraces[i] = stackTraceElements[i].toString();
            }
            mStackTrace = TextUtils.join(";", strTraces);
            mCrashType = throwable.getClass().getName();
        }

        /**
         * Deserialize a CrashDetails object.
         *
         * @param detailsStr The string which should have a string representation of a valid CrashDetails object
         * @return a valid CrashDetails object, or null if the string is invalid
         */
        public static CrashDetails deserialize(String detailsStr) {
            if (TextUtils.isEmpty(detailsStr)) {
                AdLog.d(LOG_TAG, "Invalid CrashDetails string: null or empty");
                return null;
            }
            // The first "-" separates type and trace. A string without it is treated as invalid
            // and yields null; any later "-" stays part of the trace.
            String[] details = detailsStr.split(CRASH_DETAILS_DELIMITER, 2);
            if (details.length != 2) {
                AdLog.w(LOG_TAG, "Invalid CrashDetails string: incorrect format");
                return null;
            }
            // Both parts come straight from the split, so an empty type or trace is accepted.
            return new CrashDetails(details[0], details[1]);
        }

        /**
         * Serialize this CrashDetails.
         *
         * @return a string representation of this CrashDetails object
         */
        public String serialize() {
            StringBuilder crashDetails = new StringBuilder();
            // For example, the type java.lang.NullPointerException and the trace a.b(F.java:1)
            // become java.lang.NullPointerException-a.b(F.java:1).
            crashDetails.append(mCrashType);
            crashDetails.append(CRASH_DETAILS_DELIMITER);
            crashDetails.append(mStackTrace);
            return crashDetails.toString();
        }
    }

}
