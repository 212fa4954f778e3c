/*
 * Keeps a static set of the postbid ad unit ids read from the current PostbidConfiguration and
 * uses it in two ways. setup clears and refills the set, and unless bid floor parameters are
 * enabled, it passes the ids, comma-joined, to the AppLovin SDK settings as the
 * "disable_b2b_ad_unit_ids" extra parameter. The two setExtraParameters overloads later put two
 * extra parameters on an interstitial or rewarded postbid ad, but only when that ad's unit is in
 * the set and the bidfloor is accepted, so setup must run first. The set is static state shared by
 * every caller.
 */
package com.meldelix.sdk.mobileads.applovinintegration.postbid;

import android.text.TextUtils;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdkSettings;
import com.meldelix.sdk.mobileads.PostbidConfiguration;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.applovinintegration.AppLovinInterstitialCreativeAdapter;
import com.meldelix.sdk.mobileads.applovinintegration.AppLovinRewardedCreativeAdapter;
import com.meldelix.sdk.mobileads.applovinintegration.utils.StringUtils;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is used to configure extra parameters needed for postbid. It will
 * configure the AppLovin SDK and set extra params in each given postbid ad
 */
public class AppLovinPostbidParameters {

    private static final String LOG_TAG = AppLovinPostbidParameters.class.getSimpleName();

    /**
     * A HashSet, so equal interstitial and rewarded ids are stored once, and the order of the
     * joined string is not fixed.
     */
    private static final Set<String> sAdUnits;

    static {
        sAdUnits = new HashSet<>();
    }

    /**
     * This method should be used to setup all necessary configuration
     */
    public static void setup(AppLovinSdkSettings settings) {
        // These returns happen before resetToDefaults, so disabled postbid, null settings or a
        // null configuration leave ids from an earlier setup in the set.
        if (!MeldelixAdsManager.isPostbidEnabled() || settings == null) {
            return;
        }

        PostbidConfiguration configuration = MeldelixAdsManager.getPostbidConfiguration();

        if (configuration == null) {
            return;
        }

        String iStialAdUnit = configuration.getInterstitialAdUnit();
        String rwdAdUnit = configuration.getRewardedAdUnit();

        resetToDefaults();

        if (!TextUtils.isEmpty(iStialAdUnit)) {
            sAdUnits.add(iStialAdUnit);
        }

        if (!TextUtils.isEmpty(rwdAdUnit)) {
            sAdUnits.add(rwdAdUnit);
        }

        // This return comes after the set is filled, so the per-ad bidfloor parameters still apply
        // while the SDK-wide parameter is skipped.
        if (MeldelixAdsManager.isBidFloorParametersEnabled()) {
            return;
        }

        if (sAdUnits.isEmpty()) {
            return;
        }

        // With ids "A" and "B", the value is "A,B" or "B,A", depending on set order.
        settings.setExtraParameter("disable_b2b_ad_unit_ids", String.join(",", sAdUnits));
    }

    /**
     * Sets extra AppLovin parameters for interstitial postbid creative adapters
     * @param postbidConfiguration Current postbid configuration
     * @param bidfloor             Postbid bidfloor
     */
    public static void setExtraParameters(AppLovinInterstitialCreativeAdapter adapter, PostbidConfiguration postbidConfiguration,
                                          String bidfloor) {
        String postbidI12AdUnit = postbidConfiguration.getInterstitialAdUnit();

        if (!canSetPostbidBidfloor(postbidI12AdUnit, bidfloor)) {
            return;
        }

        AdLog.d(LOG_TAG, "Setting postbid AppLovin I12 extra parameters");

        // Auto retries are disabled on the same ad object that receives the parameter carrying the
        // bidfloor.
        MaxInterstitialAd interstitialAd = adapter.getPostbidInterstitialAd();
        adapter.setExtraParameter("disable_auto_retries", "true", interstitialAd);
        adapter.setExtraParameter("jC7Fp", bidfloor, interstitialAd);
    }

    /**
     * Sets extra AppLovin parameters for rewarded postbid creative adapters
     * @param postbidConfiguration Current postbid configuration
     * @param bidfloor             Postbid bidfloor
     */
    public static void setExtraParameters(AppLovinRewardedCreativeAdapter adapter,
                                          PostbidConfiguration postbidConfiguration, String bidfloor) {
        String postbidRwdAdUnit = postbidConfiguration.getRewardedAdUnit();

        if (!canSetPostbidBidfloor(postbidRwdAdUnit, bidfloor)) {
            return;
        }

        AdLog.d(LOG_TAG, "Setting postbid AppLovin RWD extra parameters");

        MaxRewardedAd rewardedAd = adapter.getPostbidRewardedAd();
        adapter.setExtraParameter("disable_auto_retries", "true", rewardedAd);
        adapter.setExtraParameter("jC7Fp", bidfloor, rewardedAd);
    }

    /**
     * Uses the same comma-joined form as the setup parameter, and returns an empty string when
     * setup found no ids or the set was reset.
     */
    public static String getAdUnitsString() {
        if (sAdUnits.isEmpty()) {
            return "";
        }

        return String.join(",", sAdUnits);
    }

    /**
     * Resets this class to defaults
     */
    public static void resetToDefaults() {
        sAdUnits.clear();
    }

    /**
     * Null or empty units are never added to the set, so a unit that is not configured fails here.
     * For a listed unit, the result depends on StringUtils.isPositiveNumber accepting the
     * bidfloor.
     */
    private static boolean canSetPostbidBidfloor(String postbidAdUnit, String bidfloor) {
        return sAdUnits.contains(postbidAdUnit) && StringUtils.isPositiveNumber(bidfloor);
    }

}
