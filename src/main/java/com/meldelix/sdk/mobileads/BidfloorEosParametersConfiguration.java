/*
 * Holds the bid floor parameters from an EOS assignment as one process-wide instance. setup parses
 * the assignment's variables into an immutable Snapshot and publishes it through a volatile field.
 * Each getter reads that field once, so all values it uses come from the same snapshot. Until
 * setup succeeds, and after a setup with no assignment or no variables, every getter returns its
 * default: false, 0 or null.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.eos.EOSAssignment;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public class BidfloorEosParametersConfiguration {
    private static final String LOG_TAG = BidfloorEosParametersConfiguration.class.getSimpleName();

    /**
     * Volatile so double-checked locking in getInstance never hands out a partly built instance.
     */
    private static volatile BidfloorEosParametersConfiguration sInstance;

    public static final String KEY_MAX_NUMBER_OF_LAST_LOADED_CPMS = "maxNumberOfLastLoadedCpms";
    public static final String KEY_AD_UNITS = "adUnits";
    public static final String KEY_CHECK_PRESENCE_IN_B2B_AD_UNITS = "checkPresenceInB2BAdUnits";
    public static final String KEY_ADMOB_ENABLED = "adMobEnabled";

    /**
     * A cap of 0 also leaves isMaxCpmEnabled false.
     */
    private static final int DEFAULT_LAST_LOADED_CPMS_CAP = 0;

    /**
     * Replaced whole on each setup and never mutated, so readers need no lock.
     */
    private volatile Snapshot mSnapshot;

    private BidfloorEosParametersConfiguration() {
    }

    public static BidfloorEosParametersConfiguration getInstance() {
        if (sInstance == null) {
            synchronized (BidfloorEosParametersConfiguration.class) {
                if (sInstance == null) {
                    sInstance = new BidfloorEosParametersConfiguration();
                }
            }
        }
        return sInstance;
    }

    public String getAdUnits() {
        Snapshot snapshot = mSnapshot;
        return snapshot == null ? null : snapshot.mAdUnits;
    }

    public boolean getCheckPresenceInB2BAdUnitIds() {
        Snapshot snapshot = mSnapshot;
        return snapshot != null && snapshot.mCheckPresenceInB2BAdUnitIds;
    }

    public int getLastLoadedCpmsCap() {
        Snapshot snapshot = mSnapshot;
        return snapshot == null ? DEFAULT_LAST_LOADED_CPMS_CAP : snapshot.mLastLoadedCpmsCap;
    }

    public boolean isMaxCpmEnabled() {
        Snapshot snapshot = mSnapshot;
        return snapshot != null && snapshot.mMaxCpmEnabled;
    }

    public boolean isAdMobEnabled() {
        return isEnabledForMediatorType(MediatorType.ADMOB);
    }

    public boolean isAppLovinEnabled() {
        return isEnabledForMediatorType(MediatorType.APPLOVIN);
    }

    public boolean isEnabledForCurrentMediatorType() {
        return isEnabledForMediatorType(MeldelixAdsManager.getInstance().getMediatorType());
    }

    public boolean isEnabledForMediatorType(MediatorType mediatorType) {
        Snapshot snapshot = mSnapshot;
        // Mediator types other than ADMOB and APPLOVIN are never put in the map, so the lookup
        // gives null and this returns false.
        if(mediatorType == null || snapshot == null) {
            return false;
        }

        return Boolean.TRUE.equals(snapshot.mEnabledByMediatorType.get(mediatorType));
    }

    public synchronized void setup(EOSAssignment assignment) {
        // Cleared first, so a null assignment or empty variables disables everything instead of
        // keeping old values; readers see defaults until the new snapshot is published.
        mSnapshot = null;
        if(assignment == null) {
            return;
        }

        Map<String, String> eosVariables = assignment.getVariables();
        if(eosVariables == null || eosVariables.isEmpty()) {
            return;
        }

        // Boolean.parseBoolean is true only for "true" in any letter case; a missing key gives
        // false.
        boolean mAdMobEnabled = Boolean.parseBoolean(eosVariables.get(KEY_ADMOB_ENABLED));

        // AppLovin is enabled by the assignment's own enabled flag, not by a variable.
        boolean mIsAppLovinEnabled = assignment.eosAssignmentEnabled();

        int mLastLoadedCpmsCap = DEFAULT_LAST_LOADED_CPMS_CAP;
        String maxNumberOfLastLoadedCpmsStr = eosVariables.get(KEY_MAX_NUMBER_OF_LAST_LOADED_CPMS);
        if (maxNumberOfLastLoadedCpmsStr != null) {
            try {
                // A value such as "5" gives a cap of 5 and turns max CPM on; "abc" is logged and
                // leaves the cap at 0.
                mLastLoadedCpmsCap = Integer.parseInt(maxNumberOfLastLoadedCpmsStr);
            } catch (NumberFormatException e) {
                AdLog.d(LOG_TAG, String.format(Locale.US, "Key '%s' has non-numeric value '%s', using default %d", KEY_MAX_NUMBER_OF_LAST_LOADED_CPMS, maxNumberOfLastLoadedCpmsStr, DEFAULT_LAST_LOADED_CPMS_CAP));
            }
        }

        String mAdUnits = eosVariables.get(KEY_AD_UNITS);
        boolean mCheckPresenceInB2BAdUnitIds = Boolean.parseBoolean(eosVariables.get(KEY_CHECK_PRESENCE_IN_B2B_AD_UNITS));

        Map<MediatorType, Boolean> mEnabledByMediatorType = new EnumMap<>(MediatorType.class);
        mEnabledByMediatorType.put(MediatorType.ADMOB, mAdMobEnabled);
        mEnabledByMediatorType.put(MediatorType.APPLOVIN, mIsAppLovinEnabled);

        mSnapshot = new Snapshot(mLastLoadedCpmsCap, mAdUnits, mCheckPresenceInB2BAdUnitIds, mEnabledByMediatorType);
        // The log reads back through the public getters; isEnabledForCurrentMediatorType also asks
        // MeldelixAdsManager for the current mediator type.
        AdLog.d(LOG_TAG, String.format(Locale.US, "Received bid floor parameters from EOS. " +
                "Enabled: %b LastLoadedCpmsCap: %d CheckPresenceInB2BAdUnitIds: %b AdUnits: %s",
                isEnabledForCurrentMediatorType(), getLastLoadedCpmsCap(), getCheckPresenceInB2BAdUnitIds(), getAdUnits()));
    }

    /**
     * Immutable set of the values parsed by one setup call.
     */
    static class Snapshot {
        final int mLastLoadedCpmsCap;
        final String mAdUnits;
        final boolean mCheckPresenceInB2BAdUnitIds;
        final boolean mMaxCpmEnabled;

        final Map<MediatorType, Boolean> mEnabledByMediatorType;

        Snapshot(int lastLoadedCpmsCap, String adUnits, boolean checkPresenceInB2BAdUnitIds, Map<MediatorType, Boolean> enabledByMediatorType) {
            mLastLoadedCpmsCap = lastLoadedCpmsCap;
            mAdUnits = adUnits;
            mCheckPresenceInB2BAdUnitIds = checkPresenceInB2BAdUnitIds;
            mEnabledByMediatorType = enabledByMediatorType;

            // Derived from the cap rather than read from a variable: a cap of 3 enables max CPM,
            // while a cap of 0 or below disables it.
            mMaxCpmEnabled = lastLoadedCpmsCap > 0;
        }
    }
}
