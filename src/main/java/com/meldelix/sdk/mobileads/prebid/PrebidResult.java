/*
 * Collects bid results and errors per bidder type during one prebidding round. Bidders add entries
 * from any thread, and the coordinator reads them back to decide whether to skip a bidder or how
 * to report the round. Errors come in two kinds: one for the prebid logic itself, which carries a
 * message, and one that wraps whatever object a demand partner returned.
 */
package com.meldelix.sdk.mobileads.prebid;

import com.meldelix.sdk.mobileads.prebid.PrebidConstants.BidderType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Result object that holds bid results and errors from demand partners for Prebidding processes.
 * Mutable container that allows adding results and errors from different bidders.
 *
 * This class acts as a receipt for all the bidding activity that is taking place.
 */
public class PrebidResult {

    /**
     * isDemandPartnerError lets callers tell the two error kinds apart without instanceof checks.
     */
    public static abstract class PrebidError {
        public abstract String getErrorMessage();
        public abstract boolean isDemandPartnerError();
    }

    public static class PrebidderError extends PrebidError {
        private final String message;

        public PrebidderError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String getErrorMessage() {
            // getErrorMessage never returns null, while getMessage can.
            return message != null ? message : "Unknown prebid error";
        }

        @Override
        public boolean isDemandPartnerError() {
            return false;
        }

        @Override
        public String toString() {
            return "PrebidderError:" + message;
        }
    }

    public static class PrebidDemandPartnerError extends PrebidError {
        private final Object errorObject;

        public PrebidDemandPartnerError(Object errorObject) {
            this.errorObject = errorObject;
        }

        public Object getErrorObject() {
            return errorObject;
        }

        @Override
        public String getErrorMessage() {
            // The message is taken from the wrapped object's toString, so its wording depends on
            // the partner's error type.
            return errorObject != null ? errorObject.toString() : "Unknown demand partner error";
        }

        @Override
        public boolean isDemandPartnerError() {
            return true;
        }
    }

    /**
     * Keeps one entry per bidder type, and a later add for the same type replaces the earlier one.
     */
    private final Map<BidderType, Object> mResults;
    private final Map<BidderType, PrebidError> mErrors;

    private static final String LOG_TAG = PrebidResult.class.getSimpleName();

    public PrebidResult() {
        this(null, null);
    }

    /**
     * Package-private so callers in this package can supply their own maps, and a null argument
     * falls back to an empty ConcurrentHashMap.
     */
    PrebidResult(Map<BidderType, Object> results, Map<BidderType, PrebidError> errors) {
        this.mResults = results != null ? results : new ConcurrentHashMap<>();
        this.mErrors = errors != null ? errors : new ConcurrentHashMap<>();
    }

    public void addErrorForBidder(BidderType bidderType, PrebidError error) {
        // A ConcurrentHashMap rejects null values, so a null error is logged and ignored rather
        // than stored.
        if (error == null) {
            AdLog.w(LOG_TAG, "Received a null error");
            return;
        }
        // A null bidder type is dropped silently, with no log entry.
        if (bidderType != null) {
            mErrors.put(bidderType, error);
        }
    }

    public void addResultForBidder(BidderType bidderType, Object result) {
        if (result == null) {
            AdLog.w(LOG_TAG, "Received a null result");
            return;
        }
        if (bidderType != null) {
            mResults.put(bidderType, result);
        }
    }

    public PrebidError getErrorForBidder(BidderType bidderType) {
        return mErrors.get(bidderType);
    }

    public Object getResultForBidder(BidderType bidderType) {
        return mResults.get(bidderType);
    }

    /**
     * Returns true once any single bidder has an error, even if other bidders have results.
     */
    public boolean hasErrors() {
        return !mErrors.isEmpty();
    }

    public boolean hasResults() {
        return !mResults.isEmpty();
    }

}
