/*
 * Holds one process-wide hashed publisher-provided id. setPpid decides the stored value: null for
 * empty input or no consent, otherwise the lowercase hex SHA-256 of the UTF-8 bytes. It then
 * reports the outcome string through the ads manager's report service when one exists. getPpid and
 * ppidAvailable read the same volatile field, so other threads see the latest value.
 */
package com.meldelix.sdk.mobileads.ppid;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The publisher-provided id (PPID) handed to the ad networks. Only its SHA-256 hash is kept and
 * passed on, and only while the player has not opted out of sale (CCPA). Each set reports its
 * result ({@code ppidResult}).
 */
public final class PPIDManager {
    private static final String LOG_TAG = PPIDManager.class.getSimpleName();
    public static final String RESULT_SET = "set";
    public static final String RESULT_CLEARED = "cleared";
    public static final String RESULT_NO_CONSENT = "noConsent";
    public static final String RESULT_HASH_FAILED = "hashFailed";
    private static final PPIDManager INSTANCE = new PPIDManager();

    /**
     * Volatile, so a value written by setPpid on one thread is seen by readers on others.
     */
    private volatile String mPpid;

    private PPIDManager() { }

    public static PPIDManager getInstance() {
        return INSTANCE;
    }

    public void setPpid(String ppid, boolean ccpaConsent) {
        String result;
        // The empty check comes first, so an empty id reports "cleared" even without consent.
        if (ppid == null || ppid.isEmpty()) {
            mPpid = null;
            result = RESULT_CLEARED;
        } else if (!ccpaConsent) {
            mPpid = null;
            result = RESULT_NO_CONSENT;
        } else {
            mPpid = sha256(ppid);
            // The hash is null only when SHA-256 is unavailable, which reports "hashFailed" and
            // leaves no id.
            result = mPpid != null ? RESULT_SET : RESULT_HASH_FAILED;
        }
        AdLog.d(LOG_TAG, "setPpid: " + result);
        AdReportService reportService = MeldelixAdsManager.getInstance().getReportService();
        // Without a report service the result is only logged.
        if (reportService != null) {
            reportService.reportPpidResult(result);
        }
    }

    public boolean ppidAvailable() {
        return mPpid != null;
    }

    /** The hashed id, or null. */
    public String getPpid() {
        return mPpid;
    }

    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, so the result has 64 characters; a
                // byte of -1 is formatted as its unsigned value, "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
