/*
 * Keeps one process-wide map from each BidderType to its built configuration.
 * setupPrebidderConfigurations looks up each bidder's EOS assignment by experiment name. When that
 * assignment is enabled and the bidder's key is not in the removal list, it builds a RAD or Amazon
 * configuration and stores it. isBidderEnabled and getBidderConfiguration then read that map.
 * Setup only adds or replaces entries, so a bidder stored by an earlier call stays if a later call
 * skips it.
 */
package com.meldelix.sdk.mobileads.prebid;

import com.meldelix.sdk.mobileads.eos.EOSAssignment;
import com.meldelix.sdk.mobileads.prebid.PrebidConstants.BidderType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrebidConfiguration {
    private static final String LOG_TAG = "PrebidConfiguration";
    private final Map<BidderType, PrebidderConfiguration> mBidderConfigurations = new HashMap<>();

    private static PrebidConfiguration sInstance;

    private PrebidConfiguration() {
    }

    /**
     * Created lazily on the first call, with a second null check under the class lock so that
     * racing callers get a single instance.
     */
    public static PrebidConfiguration getInstance() {
        if (sInstance == null) {
            synchronized (PrebidConfiguration.class) {
                if (sInstance == null) {
                    sInstance = new PrebidConfiguration();
                }
            }
        }

        return sInstance;
    }

    public void setupPrebidderConfigurations(Map<String, EOSAssignment> assignments,
                                             List<String> removeKeyList) {
        // removeKeyList is read only after this check, so it must be non-null whenever assignments
        // has entries.
        if (assignments == null || assignments.isEmpty()) {
            AdLog.d(LOG_TAG, "No assignments provided");
            return;
        }

        for (BidderType bidderType : BidderType.values()) {
            EOSAssignment assignment = assignments.get(bidderType.getEosExperimentName());
            if (assignment != null && assignment.eosAssignmentEnabled() &&
                    !removeKeyList.contains(bidderType.getKey())) {
                createPrebidConfiguration(assignment, bidderType);
            }
        }
    }

    private void createPrebidConfiguration(EOSAssignment assignment,
                                           BidderType bidderType) {
        if (assignment == null) {
            return;
        }

        PrebidderConfiguration prebidderConfiguration = createPrebidderConfiguration(bidderType, assignment);
        // A null from the factory, meaning a bidder type without a builder, leaves any existing
        // map entry unchanged.
        if (prebidderConfiguration == null) {
            return;
        }

        mBidderConfigurations.put(bidderType, prebidderConfiguration);
    }

    private PrebidderConfiguration createPrebidderConfiguration(BidderType bidderType, EOSAssignment assignment) {
        switch (bidderType) {
            case RAD:
                return new RadPrebidderConfiguration(assignment);
            case APS:
                return new AmazonPrebidderConfiguration(assignment);
            default:
                return null;
        }
    }

    public boolean isBidderEnabled(BidderType bidderType) {
        PrebidderConfiguration prebidderConfiguration = mBidderConfigurations.get(bidderType);
        // True only for a stored configuration that also reports isEnabled, so a bidder stored but
        // disabled returns false.
        return prebidderConfiguration != null && prebidderConfiguration.isEnabled();
    }

    public PrebidderConfiguration getBidderConfiguration(BidderType bidderType) {
        return mBidderConfigurations.get(bidderType);
    }
}
