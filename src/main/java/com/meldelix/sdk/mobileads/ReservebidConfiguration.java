/*
 * Keeps one process-wide reservebid configuration as a volatile, immutable Snapshot and decides
 * whether an ad may get a reservebid request with a raised bid floor.
 * setupReservebidConfigurations builds the Snapshot from an EOS assignment's string variables
 * through ReservebidConfigurationParser.parse, and sets it to null when the assignment is disabled
 * or parsing throws. Readers copy mSnapshot into a local once, so each getter sees values from a
 * single snapshot; a null snapshot means disabled and every getter falls back to null, zero or
 * empty. evaluateEligibility runs an ordered chain of skip checks and then hands off to
 * computeIncrementedBidfloor. A separate volatile set of PAL-mapped slot names is replaced as a
 * whole and is independent of the snapshot.
 */
package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.eos.EOSAssignment;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

/**
 * Holds remotely configured reservebid settings shared across ads.
 */
public class ReservebidConfiguration {

    /**
     * Rule for raising a bid floor: computeIncrementedBidfloor accepts only the operators "+" and
     * "*" and skips for any other value; the constructor throws NullPointerException on a null
     * operator, so the switch there never sees null.
     */
    public static class IncrementData {
        public final String mOperator;
        public final double mConstant;

        public IncrementData(String operator, double constant) {
            this.mOperator = Objects.requireNonNull(operator);
            this.mConstant = constant;
        }
    }

    /**
     * Bounds checked in evaluateEligibility, where the prior floor is skipped only when strictly
     * below the lower bound or strictly above the upper one, so values equal to either bound pass.
     */
    public static class CpmBounds {
        public final double mUpperBound;
        public final double mLowerBound;

        /**
         * Arguments come upper first, then lower; swapping them at a call site makes most floors
         * fall out of bounds.
         */
        public CpmBounds(double upperBound, double lowerBound) {
            this.mUpperBound = upperBound;
            this.mLowerBound = lowerBound;
        }
    }

    /**
     * Per-slot mapping read by getAdUnitForAdSlot; an empty mAdUnit counts as unmapped and sends
     * the lookup on to the fallback unit for the ad type.
     */
    public static class AdSlotConfiguration {
        public final String mAdUnit;

        public AdSlotConfiguration(String adUnit) {
            this.mAdUnit = adUnit;
        }
    }

    /**
     * Outcome of evaluateEligibility, in one of two shapes: eligible (skipCause null; carries the
     * formatted floor, ad unit and delay) or skipped (cause and details; floor and ad unit null,
     * delay 0).
     */
    static class ReservebidEligibilityResult {
        final AdEvent.ReservebidSkipCause skipCause;
        final String skipDetails;
        final String incrementedBidfloor;
        final String adUnitId;
        final long timeDelayMs;

        private ReservebidEligibilityResult(AdEvent.ReservebidSkipCause skipCause, String skipDetails, String incrementedBidfloor, String adUnitId,
                                            long timeDelayMs) {
            this.skipCause = skipCause;
            this.skipDetails = skipDetails;
            this.incrementedBidfloor = incrementedBidfloor;
            this.adUnitId = adUnitId;
            this.timeDelayMs = timeDelayMs;
        }

        static ReservebidEligibilityResult eligible(String incrementedBidfloor, String adUnitId, long timeDelayMs) {
            return new ReservebidEligibilityResult(null, null, incrementedBidfloor, adUnitId, timeDelayMs);
        }

        /**
         * skipCause must be non-null here, because isEligible looks only at skipCause and would
         * otherwise report a result with no floor as eligible.
         */
        static ReservebidEligibilityResult skipped(AdEvent.ReservebidSkipCause skipCause, String skipDetails) {
            return new ReservebidEligibilityResult(skipCause, skipDetails, null, null, 0L);
        }

        boolean isEligible() {
            return skipCause == null;
        }
    }

    public static final String KEY_FALLBACK_AD_UNIT = "adUnit";

    public static final String KEY_I12_AD_UNIT = "i12";

    public static final String KEY_RWD_AD_UNIT = "rwd";

    private static final String LOG_TAG = ReservebidConfiguration.class.getSimpleName();

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile ReservebidConfiguration sInstance;

    /**
     * Atomic reservebid configuration used by consumption readers.
     * Writes happen in {@link #setupReservebidConfigurations} and reads use the most recent state.
     */
    private volatile Snapshot mSnapshot;

    /**
     * Immutable set of ad slot names whose line items include a PAL ad unit ID
     * mapping.
     */
    private volatile Set<String> mPalMappedAdSlotNames = Collections.emptySet();

    private ReservebidConfiguration() {
    }

    /*package*/ static ReservebidEligibilityResult computeIncrementedBidfloor(double priorBidfloor, IncrementData incrementData,
                                                                              String adUnitId) {
        // Null increment data arrives when no snapshot is installed or the ad type is neither
        // Interstitial nor Rewarded, and is reported the same way as an unknown operator.
        if (incrementData == null) {
            return ReservebidEligibilityResult.skipped(
                    AdEvent.ReservebidSkipCause.InvalidIncrementData, "invalidIncrement");
        }

        double incrementedBidfloor;
        // Example: a prior floor of 1.50 with "+" and 0.25 gives 1.75; with "*" and 1.2 it gives
        // 1.80.
        switch (incrementData.mOperator) {
            case "+":
                incrementedBidfloor = priorBidfloor + incrementData.mConstant;
                break;
            case "*":
                incrementedBidfloor = priorBidfloor * incrementData.mConstant;
                break;
            default:
                return ReservebidEligibilityResult.skipped(
                        AdEvent.ReservebidSkipCause.InvalidIncrementData, "invalidIncrement");
        }

        // Rejects increments that do not raise the floor, e.g. "*" with 0.9 on 2.00 gives 1.80,
        // and "+" with a zero or negative constant.
        if (incrementedBidfloor <= priorBidfloor) {
            return ReservebidEligibilityResult.skipped(AdEvent.ReservebidSkipCause.InvalidBidfloor, null);
        }

        // The result is returned as a string formatted to two decimal places, not as a double.
        String bidFloor = ZMobileAdUtils.roundToTwoDecimalPlacesDefaultZeroString(incrementedBidfloor);
        // The delay is read from the singleton's snapshot at this moment, in a separate read from
        // the one that supplied the increment data.
        return ReservebidEligibilityResult.eligible(bidFloor, adUnitId, getInstance().getTimeDelayMs());
    }

    public static ReservebidConfiguration getInstance() {
        // Double-checked locking: the unsynchronized first check avoids taking the lock once the
        // instance exists; the second check inside the lock stops two threads from each creating
        // one.
        if (sInstance == null) {
            synchronized (ReservebidConfiguration.class) {
                if (sInstance == null) {
                    sInstance = new ReservebidConfiguration();
                }
            }
        }
        return sInstance;
    }

    /**
     * Resets the singleton state.
     */
    static void resetInstance() {
        // Clears the configuration, the PAL slot set and the session's active ad units together,
        // leaving the singleton disabled until the next setup call.
        getInstance().mSnapshot = null;
        getInstance().mPalMappedAdSlotNames = Collections.emptySet();
        ReservebidSession.clearActiveAdUnits();
    }

    /**
     * Returns whether the given ad unit ID is one of the fallback ad units.
     *
     * @param adUnit the ad unit ID
     * @return true if the ad unit is a fallback ad unit for the current snapshot
     */
    public boolean isFallbackAdUnit(String adUnit) {
        // One read of the volatile field, so both comparisons use the same snapshot.
        Snapshot snapshot = mSnapshot;
        if (snapshot == null || adUnit == null) {
            return false;
        }
        // A null fallback field never matches, because equals(null) is false.
        return adUnit.equals(snapshot.mFallbackInterstitialAdUnit)
                || adUnit.equals(snapshot.mFallbackRewardedAdUnit);
    }

    public ReservebidEligibilityResult evaluateEligibility(LineItem.AdSlotType adType, double priorBidfloor,
                                                                  String slotName, String adNetworkResponseName,
                                                                  Map<String, Boolean> frequencyCapFlagsByEventName,
                                                                  int interstitialImpressionDepth) {
        // Checks run in a fixed order and the first failure decides the reported cause. The ad
        // unit is resolved first because the PAL and in-use checks need it. A disabled
        // configuration yields a null unit, so it always skips with AdUnitUnavailable.
        final String adUnitId = this.getAdUnitForAdSlot(slotName, adType);
        if (TextUtils.isEmpty(adUnitId)) {
            return ReservebidEligibilityResult.skipped(
                    AdEvent.ReservebidSkipCause.AdUnitUnavailable, "adunitUnavailable");
        }

        // Early skip: PAL-mapped slots must not fall back
        // to a generic fallback ad unit.
        if (this.isPalMappedAdSlot(slotName) && this.isFallbackAdUnit(adUnitId)) {
            return ReservebidEligibilityResult.skipped(
                    AdEvent.ReservebidSkipCause.PalMappedSlotFallback, slotName);
        }

        // A null or empty response name bypasses the blocklist; names match regardless of case.
        if (!TextUtils.isEmpty(adNetworkResponseName)) {
            for (String blockedNetwork : this.getNetworkBlocklist()) {
                if (blockedNetwork.equalsIgnoreCase(adNetworkResponseName)) {
                    return ReservebidEligibilityResult.skipped(
                            AdEvent.ReservebidSkipCause.NetworkBlocked, adNetworkResponseName);
                }
            }
        }

        // Zero and negative floors are rejected here, before the bounds check, so they are skipped
        // even when no bounds are configured.
        if (priorBidfloor <= 0D) {
            return ReservebidEligibilityResult.skipped(
                    AdEvent.ReservebidSkipCause.InvalidCpm, String.valueOf(priorBidfloor));
        }

        CpmBounds cpmBounds = this.getCpmBounds(adType);
        // Bounds exist only for Interstitial and Rewarded snapshots; other types skip this check.
        // Example: bounds 0.50–20.00 let 0.50 and 20.00 through and skip 20.01.
        if (cpmBounds != null) {
            if (priorBidfloor < cpmBounds.mLowerBound || priorBidfloor > cpmBounds.mUpperBound) {
                return ReservebidEligibilityResult.skipped(
                        AdEvent.ReservebidSkipCause.CpmOutOfBounds, String.valueOf(priorBidfloor));
            }
        }

        // The minimum is compared for both Interstitial and Rewarded, and is 0 for other types or
        // when disabled. Example: a minimum of 3 with a depth of 2 skips with details "2".
        if (interstitialImpressionDepth < this.getMinImpressionDepth(adType)) {
            return ReservebidEligibilityResult.skipped(
                    AdEvent.ReservebidSkipCause.ImpressionDepthTooLow,
                    String.valueOf(interstitialImpressionDepth));
        }

        // A null flag map turns off frequency capping. Only event names configured for this ad
        // type are looked up, and an entry must be exactly Boolean.TRUE to skip; missing or false
        // entries pass. When several are capped, the one reported depends on the set's iteration
        // order.
        if (frequencyCapFlagsByEventName != null) {
            final Set<String> frequencyCapNames = this.getFrequencyCapEventNamesForAdType(adType);
            for (String eventName : frequencyCapNames) {
                if (eventName != null && Boolean.TRUE.equals(frequencyCapFlagsByEventName.get(eventName))) {
                    return ReservebidEligibilityResult.skipped(
                            AdEvent.ReservebidSkipCause.FrequencyCapped, eventName);
                }
            }
        }

        // Skips when ReservebidSession already has a slot holding this ad unit; the details carry
        // that slot's name.
        String activeSlot = ReservebidSession.getActiveSlotName(adUnitId);
        if (activeSlot != null) {
            return ReservebidEligibilityResult.skipped(AdEvent.ReservebidSkipCause.AdUnitInUse, activeSlot);
        }

        // Remaining failure modes (missing or invalid increment, non-increasing floor) are decided
        // in computeIncrementedBidfloor.
        return computeIncrementedBidfloor(priorBidfloor, this.getIncrementData(adType), adUnitId);
    }

    /**
     * Gets the ad unit ID configured for the current reservebid ad slot.
     *
     * @param adSlotName the current reservebid ad slot name
     * @return the configured ad unit ID or null
     */
    public String getAdUnitForAdSlot(String adSlotName, LineItem.AdSlotType adType) {
        Snapshot snapshot = mSnapshot;
        if (snapshot == null) {
            return null;
        }
        // A slot-specific mapping wins when both the slot name and its ad unit are non-empty.
        // Example: a slot mapped to "U1" returns "U1"; an unmapped Rewarded slot returns the
        // rewarded fallback.
        if (snapshot.mAdSlotConfiguration != null && !TextUtils.isEmpty(adSlotName)) {
            AdSlotConfiguration adSlotConfiguration = snapshot.mAdSlotConfiguration.get(adSlotName);
            if (adSlotConfiguration != null && !TextUtils.isEmpty(adSlotConfiguration.mAdUnit)) {
                return adSlotConfiguration.mAdUnit;
            }
        }
        // Null when the type has no fallback, which evaluateEligibility treats as
        // AdUnitUnavailable.
        return snapshot.getFallbackAdUnit(adType);
    }

    /**
     * Gets all ad units configured in the current reservebid snapshot.
     *
     * @return an unmodifiable list of ad unit IDs
     */
    public List<String> getAdUnits() {
        Snapshot snapshot = mSnapshot;
        if (snapshot != null) {
            // Read-only view over the list built when the snapshot was constructed, so callers
            // cannot add or remove units through it.
            return Collections.unmodifiableList(snapshot.mAdUnits);
        }
        return Collections.emptyList();
    }

    public CpmBounds getCpmBounds(LineItem.AdSlotType adType) {
        Snapshot snapshot = this.mSnapshot;
        if (snapshot == null) {
            return null;
        }
        // Only two ad types carry bounds; null for any other type means no bounds check.
        if (adType == LineItem.AdSlotType.Interstitial) {
            return snapshot.mInterstitialCpmBounds;
        }
        if (adType == LineItem.AdSlotType.Rewarded) {
            return snapshot.mRewardedCpmBounds;
        }
        return null;
    }

    public Map<LineItem.AdSlotType, Set<String>> getFrequencyCapEventNamesBySlotType() {
        Snapshot snapshot = this.mSnapshot;
        if (snapshot != null) {
            // Returns the snapshot's own map rather than a copy.
            return snapshot.mFrequencyCapEventNamesBySlotType;
        }
        return Collections.emptyMap();
    }

    public Set<String> getFrequencyCapEventNamesForAdType(LineItem.AdSlotType adType) {
        // A type with no entry gets an empty set, so no frequency caps apply to it.
        Set<String> eventNamesForAdType = getFrequencyCapEventNamesBySlotType().get(adType);
        if (eventNamesForAdType != null) {
            return eventNamesForAdType;
        }
        return Collections.emptySet();
    }

    public JSONObject getFrequencyCapsJson() {
        Snapshot snapshot = this.mSnapshot;
        if (snapshot != null) {
            return snapshot.mFrequencyCapsJson;
        }
        return null;
    }

    public IncrementData getIncrementData(LineItem.AdSlotType adType) {
        Snapshot snapshot = this.mSnapshot;
        if (snapshot == null) {
            return null;
        }
        // Null for other types makes computeIncrementedBidfloor skip with InvalidIncrementData.
        if (adType == LineItem.AdSlotType.Interstitial) {
            return snapshot.mInterstitialIncrementData;
        }
        if (adType == LineItem.AdSlotType.Rewarded) {
            return snapshot.mRewardedIncrementData;
        }
        return null;
    }

    public int getMinImpressionDepth(LineItem.AdSlotType adType) {
        Snapshot snapshot = this.mSnapshot;
        if (snapshot == null) {
            return 0;
        }
        // The default of 0 lets any non-negative depth pass the depth check.
        if (adType == LineItem.AdSlotType.Interstitial) {
            return snapshot.mInterstitialMinImpressionDepth;
        }
        if (adType == LineItem.AdSlotType.Rewarded) {
            return snapshot.mRewardedMinImpressionDepth;
        }
        return 0;
    }

    public List<String> getNetworkBlocklist() {
        Snapshot snapshot = this.mSnapshot;
        if (snapshot != null) {
            return snapshot.mNetworkBlocklist;
        }
        // With no snapshot installed, each call returns a fresh, mutable, empty list.
        return new ArrayList<>();
    }

    public long getTimeDelayMs() {
        Snapshot snapshot = this.mSnapshot;
        if (snapshot != null) {
            return snapshot.mTimeDelayMs;
        }
        return 0;
    }

    public boolean isEnabled() {
        // Enabled exactly while a snapshot is installed; a disabled assignment, null variables, a
        // failed parse or a reset all leave it disabled.
        return this.mSnapshot != null;
    }

    /**
     * Checks whether a given ad slot name is in the set of PAL-mapped ad slots.
     *
     * @param slotName the ad slot name to check
     * @return true if the slot name has a PAL ad unit ID mapping
     */
    public boolean isPalMappedAdSlot(String slotName) {
        // A null slot name is never PAL-mapped; the emptiness test skips the lookup when no names
        // were set.
        if (slotName == null || mPalMappedAdSlotNames.isEmpty()) {
            return false;
        }
        return mPalMappedAdSlotNames.contains(slotName);
    }

    /**
     * Bulk-set the collection of PAL-mapped ad slot names as a single atomic
     * operation.
     *
     * @param slotNames collection of slot names to mark as PAL-mapped
     */
    public void setPalMappedAdSlotNames(Set<String> slotNames) {
        // Copies the input and wraps the copy, so later changes to the caller's set have no
        // effect. Swapping in one reference means readers see either the old set or the new one,
        // never a mix. A null argument throws from the HashSet constructor.
        mPalMappedAdSlotNames = Collections.unmodifiableSet(new HashSet<>(slotNames));
    }

    /**
     * Builds a new in-memory snapshot for the consumer.
     * The {@link Snapshot} is installed atomically.
     * On failure the {@link Snapshot} is cleared.
     *
     * @param eosAssignment the current EOS assignment for the consumer
     */
    public synchronized void setupReservebidConfigurations(EOSAssignment eosAssignment) {
        // Synchronized so concurrent setups run one at a time; readers take no lock and rely on
        // mSnapshot being volatile.
        if (eosAssignment == null || !eosAssignment.eosAssignmentEnabled()) {
            mSnapshot = null;
            AdLog.d(LOG_TAG, "Reservebid configuration is disabled or assignment is null");
            return;
        }

        Map<String, String> rawVariables = eosAssignment.getVariables();
        if (rawVariables == null) {
            mSnapshot = null;
            AdLog.d(LOG_TAG, "Reservebid configuration variables are null");
            return;
        }

        try {
            // The field is assigned only after parse returns, so readers never see a half-built
            // snapshot. Any exception leaves the configuration disabled instead of keeping the
            // previous snapshot.
            mSnapshot = ReservebidConfigurationParser.parse(rawVariables);
        } catch (Exception e) {
            mSnapshot = null;
            AdLog.w(LOG_TAG, "Failed to set up reservebid configuration: " + e);
        }
    }

    /**
     * Immutable snapshot of reservebid configuration values consumed by ad flows.
     */
    /*package*/ static class Snapshot {
        final IncrementData mInterstitialIncrementData;
        final IncrementData mRewardedIncrementData;
        final long mTimeDelayMs;
        final String mFallbackInterstitialAdUnit;
        final String mFallbackRewardedAdUnit;
        /**
         * Map from slot name to its configured ad unit, used before the per-type fallbacks.
         */
        final Map<String, AdSlotConfiguration> mAdSlotConfiguration;
        final List<String> mNetworkBlocklist;
        final CpmBounds mInterstitialCpmBounds;
        final CpmBounds mRewardedCpmBounds;
        final int mInterstitialMinImpressionDepth;
        final int mRewardedMinImpressionDepth;
        final Map<LineItem.AdSlotType, Set<String>> mFrequencyCapEventNamesBySlotType;
        final JSONObject mFrequencyCapsJson;
        /**
         * Derived in the constructor from the slot map and both fallbacks, not passed in.
         */
        final List<String> mAdUnits;

        Snapshot(IncrementData interstitialIncrementData,
                 IncrementData rewardedIncrementData,
                 long timeDelayMs,
                 String fallbackInterstitialAdUnit,
                 String fallbackRewardedAdUnit,
                 Map<String, AdSlotConfiguration> adSlotConfiguration,
                 List<String> networkBlocklist,
                 CpmBounds interstitialCpmBounds, CpmBounds rewardedCpmBounds,
                 int interstitialMinImpressionDepth, int rewardedMinImpressionDepth,
                 Map<LineItem.AdSlotType, Set<String>> frequencyCapEventNamesBySlotType,
                 JSONObject frequencyCapsJson) {
            this.mInterstitialIncrementData = interstitialIncrementData;
            this.mRewardedIncrementData = rewardedIncrementData;
            this.mTimeDelayMs = timeDelayMs;
            this.mFallbackInterstitialAdUnit = fallbackInterstitialAdUnit;
            this.mFallbackRewardedAdUnit = fallbackRewardedAdUnit;
            this.mAdSlotConfiguration = adSlotConfiguration;
            this.mNetworkBlocklist = networkBlocklist;
            this.mInterstitialCpmBounds = interstitialCpmBounds;
            this.mRewardedCpmBounds = rewardedCpmBounds;
            this.mInterstitialMinImpressionDepth = interstitialMinImpressionDepth;
            this.mRewardedMinImpressionDepth = rewardedMinImpressionDepth;
            this.mFrequencyCapEventNamesBySlotType = frequencyCapEventNamesBySlotType;
            this.mFrequencyCapsJson = frequencyCapsJson;
            this.mAdUnits = buildAdUnitsList(
                    adSlotConfiguration, fallbackInterstitialAdUnit, fallbackRewardedAdUnit);
        }

        /**
         * Collects slot units in map iteration order, keeping repeats among slots, then appends
         * each fallback only if it is non-empty and not yet listed. Example: slots mapping to "U1"
         * and "U2", interstitial fallback "U1" and rewarded fallback "U3" give [U1, U2, U3].
         */
        private static List<String> buildAdUnitsList(Map<String, AdSlotConfiguration> adSlotConfiguration,
                                                       String fallbackInterstitialAdUnit,
                                                       String fallbackRewardedAdUnit) {
            List<String> adUnits = new ArrayList<>();
            if (adSlotConfiguration != null && !adSlotConfiguration.isEmpty()) {
                for (AdSlotConfiguration config : adSlotConfiguration.values()) {
                    if (!TextUtils.isEmpty(config.mAdUnit)) {
                        adUnits.add(config.mAdUnit);
                    }
                }
            }
            if (!TextUtils.isEmpty(fallbackInterstitialAdUnit) && !adUnits.contains(fallbackInterstitialAdUnit)) {
                adUnits.add(fallbackInterstitialAdUnit);
            }
            if (!TextUtils.isEmpty(fallbackRewardedAdUnit) && !adUnits.contains(fallbackRewardedAdUnit)) {
                adUnits.add(fallbackRewardedAdUnit);
            }
            return adUnits;
        }

        String getFallbackAdUnit(LineItem.AdSlotType adType) {
            // A null type has no fallback, nor does any type other than Interstitial and Rewarded.
            if (adType == null) {
                return null;
            }
            if (adType == LineItem.AdSlotType.Interstitial) {
                return mFallbackInterstitialAdUnit;
            }
            if (adType == LineItem.AdSlotType.Rewarded) {
                return mFallbackRewardedAdUnit;
            }
            return null;
        }
    }
}
