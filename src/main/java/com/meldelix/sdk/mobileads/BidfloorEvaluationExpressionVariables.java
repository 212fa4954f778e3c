package com.meldelix.sdk.mobileads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meldelix.sdk.mobileads.adengine.ClientStorageValue;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.List;

/**
 * <p>Immutable final class that simulates a <i>struct</i> for any given expression variables used
 * to evaluate for bid floor.</p>
 */
public final class BidfloorEvaluationExpressionVariables {
    public static final String IMPRESSION_DEPTH_KEY = "impDepth";
    public static final String LAST_CPM_KEY = "LCPM";
    public static final String LAST_BIDFLOOR_KEY = "LBF";
    public static final String EMPTY_STRING = "";

    public final int impressionDepth;
    public final String lastCpm;
    public final String lastBidfloor;

    /**
     * Package-private; callers use buildSnapshot, which never passes null strings.
     */
    BidfloorEvaluationExpressionVariables(int impressionDepth, @NonNull String lastCpm, @NonNull String lastBidfloor) {
        this.impressionDepth = impressionDepth;
        this.lastCpm = lastCpm;
        this.lastBidfloor = lastBidfloor;
    }

    /**
     * The resulting strings are never null; an unknown value becomes an empty string.
     */
    public static BidfloorEvaluationExpressionVariables buildSnapshot(int impressionDepth,
                                                                      @Nullable List<Double> cpmsHistory,
                                                                      @Nullable List<Double> bidFloorsHistory,
                                                                      @Nullable ClientStorageValue lastCpmFromPersistedStorage) {

        return new BidfloorEvaluationExpressionVariables(impressionDepth,
                resolveLastCpm(cpmsHistory, lastCpmFromPersistedStorage),
                resolveLastBidfloor(bidFloorsHistory));
    }

    /**
     * <p>
     *     Gets the {@link #LAST_CPM_KEY} to be used in Bid Floor evaluation.
     * </p>
     *
     * <ul>
     *     <li>If there {@code cpmHistory} exists in memory, we'll get the last value in memory. We
     *     round this to two decimal places before assigning it.</li>
     *     <li>If there is nothing in memory, we'll check for the cached copy in persisted
     *     storage. We also round this value to two decimal places.</li>
     *     <li>If there was nothing in persisted storage, we will fallback into assigning an
     *     empty string.</li>
     * </ul>
     *
     * @param cpmHistory the last cached CPM from memory. Can be null
     * @param lastCpmFromPersistedStorage the last cached CPM from persistent storage. Can be null
     * @return the last CPM to be used in Bid Floor evaluation
     */
    private static String resolveLastCpm(@Nullable List<Double> cpmHistory, @Nullable ClientStorageValue lastCpmFromPersistedStorage) {
        if (cpmHistory != null && !cpmHistory.isEmpty()) {
            // When there's a cached CPM from-memory, then we use that value first.
            Double lastCpm = cpmHistory.get(cpmHistory.size() - 1);
            return ZMobileAdUtils.roundToTwoDecimalPlacesDefaultNullString(lastCpm);
        } else {
            // Fallback to the persisted storage copy of the last CPM, or if doesn't exist, empty string
            String lastCpmString = EMPTY_STRING;
            // Persisted storage is consulted only when the in-memory history is null or empty,
            // even if the persisted value is newer.
            if (lastCpmFromPersistedStorage != null && lastCpmFromPersistedStorage.getValue() != null) {
                try {
                    double lastCpmDouble = Double.parseDouble(lastCpmFromPersistedStorage.getValue());

                    /*
                     * Negative values are not allowed as those would be invalid anyway, and the
                     * bid floor calculation expects non-negative values.
                     */
                    if (lastCpmDouble < 0) {
                        // For example, a stored "-1" yields "" and is never rounded.
                        return lastCpmString;
                    }

                    // For example, a stored "1.234" yields "1.23".
                    lastCpmString = ZMobileAdUtils.roundToTwoDecimalPlacesDefaultNullString(lastCpmDouble);
                } catch (NumberFormatException e) {
                    // Safe to ignore since we will be safe casting LCPM into an empty string if the persisted value is not on correct format
                }
            }

            return lastCpmString;
        }
    }

    /**
     * <p>
     *     Gets the {@link #LAST_BIDFLOOR_KEY} to be used in Bid Floor evaluation.
     * </p>
     *
     * <ul>
     *     <li>If bid floors exist in memory, we'll get the last value in memory. We then round it
     *     to two decimal places before assigning it to be used in bid floor evaluation</li>
     *     <li>If nothing in memory, we'll just assign an empty string.</li>
     * </ul>
     *
     * @param bidFloorsHistory memory
     * @return the last computed bid floor to be used in Bid Floor evaluation
     */
    private static String resolveLastBidfloor(@Nullable List<Double> bidFloorsHistory) {
        if (bidFloorsHistory != null && !bidFloorsHistory.isEmpty()) {
            Double lastBidFloor = bidFloorsHistory.get(bidFloorsHistory.size() - 1);
            // A null last entry gives "" rather than being passed on for rounding.
            if (lastBidFloor == null) {
                return EMPTY_STRING;
            }

            return ZMobileAdUtils.roundToTwoDecimalPlacesDefaultNullString(lastBidFloor);
        } else {
            return EMPTY_STRING;
        }
    }
}
