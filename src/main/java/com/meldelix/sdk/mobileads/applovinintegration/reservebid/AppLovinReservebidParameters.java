/*
 * Keeps a process-wide set of ad units that take part in reservebid and uses it in two places.
 * setup copies the units from ReservebidConfiguration into the set and, unless the AppLovin
 * bidfloor EOS setting is on, lists them in the SDK settings under disable_b2b_ad_unit_ids. The
 * setExtraParameters overloads later tag an interstitial or rewarded reservebid ad with extra
 * parameters when its slot maps to one of those units. setup has to run first, since an empty set
 * makes every setExtraParameters call return without changes.
 */
package com.meldelix.sdk.mobileads.applovinintegration.reservebid;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdkSettings;
import com.meldelix.sdk.mobileads.BidfloorEosParametersConfiguration;
import com.meldelix.sdk.mobileads.ReservebidConfiguration;
import com.meldelix.sdk.mobileads.applovinintegration.AppLovinInterstitialCreativeAdapter;
import com.meldelix.sdk.mobileads.applovinintegration.AppLovinRewardedCreativeAdapter;
import com.meldelix.sdk.mobileads.applovinintegration.utils.StringUtils;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashSet;
import java.util.Set;

public class AppLovinReservebidParameters {

    private static final String LOG_TAG = "AppLovinReservebidParameters";
    /**
     * Shared static state with no locking; its contents change only in resetToDefaults and setup.
     */
    private static final Set<String> sAdUnits = new HashSet<>();

    /************************************************************************
     * STATIC METHODS
     ***********************************************************************/
    public static String getAdUnitsString() {
        // Otherwise the units are comma-joined, e.g. {a, b} gives "a,b" or "b,a", since HashSet
        // order is not fixed.
        if (sAdUnits.isEmpty()) {
            return "";
        }
        return String.join(",", sAdUnits);
    }

    public static void resetToDefaults() {
        sAdUnits.clear();
    }

    public static void setExtraParameters(AppLovinInterstitialCreativeAdapter adapter,
                                          String lastBidfloor) {
        ReservebidConfiguration reservebidConfiguration = ReservebidConfiguration.getInstance();
        // Maps the adapter's slot name and type to an ad unit, and the result only matters if it
        // is in the set filled by setup.
        String adUnit = reservebidConfiguration.getAdUnitForAdSlot(adapter.getAdSlotName(), adapter.getAdSlotType());

        // Skips unless the unit is enrolled and StringUtils accepts lastBidfloor as a positive
        // number.
        if (!canSetReservebidBidfloor(adUnit, lastBidfloor)) {
            return;
        }
        AdLog.d(LOG_TAG, "Setting reservebid AppLovin I12 extra parameters");

        // Need to store the extra Reservebid parameters within the Interstitial's extraParameters object.
        MaxInterstitialAd interstitialAd = adapter.getReservebidInterstitialAd();
        adapter.setExtraParameter("disable_auto_retries", "true", interstitialAd);
        adapter.setExtraParameter("jC7Fp", lastBidfloor, interstitialAd);
    }

    public static void setExtraParameters(AppLovinRewardedCreativeAdapter adapter,
                                          String lastBidfloor) {
        ReservebidConfiguration reservebidConfiguration = ReservebidConfiguration.getInstance();
        String adUnit = reservebidConfiguration.getAdUnitForAdSlot(adapter.getAdSlotName(), adapter.getAdSlotType());

        // Same enrollment and bidfloor check as the interstitial overload.
        if (!canSetReservebidBidfloor(adUnit, lastBidfloor)) {
            return;
        }
        AdLog.d(LOG_TAG, "Setting reservebid AppLovin RWD extra parameters");

        // Need to store the extra Reservebid parameters within the RewardedVideo's extraParameters object.
        MaxRewardedAd interstitialAd = adapter.getReservebidRewardedAd();
        adapter.setExtraParameter("disable_auto_retries", "true", interstitialAd);
        adapter.setExtraParameter("jC7Fp", lastBidfloor, interstitialAd);
    }

    public static void setup(AppLovinSdkSettings appLovinSdkSettings) {
        ReservebidConfiguration reservebidConfiguration = ReservebidConfiguration.getInstance();
        // If reservebid is disabled or no settings are given, the previous set is kept as is,
        // because the reset below is skipped.
        if (!reservebidConfiguration.isEnabled() || appLovinSdkSettings == null) {
            return;
        }

        resetToDefaults();
        sAdUnits.addAll(reservebidConfiguration.getAdUnits());

        // The units stay in the set for setExtraParameters even when this returns early.
        if (BidfloorEosParametersConfiguration.getInstance().isAppLovinEnabled() || sAdUnits.isEmpty()) {
            return;
        }

        String disableB2bAdUnitIdsString = String.join(",", sAdUnits);

        appLovinSdkSettings.setExtraParameter("disable_b2b_ad_unit_ids", disableB2bAdUnitIdsString);
    }

    private static boolean canSetReservebidBidfloor(String adUnit, String lastBidfloor) {
        return sAdUnits.contains(adUnit) && StringUtils.isPositiveNumber(lastBidfloor);
    }
}
