/*
 * Runs the shared mediation jobs from BaseMediationJobs with AdMob as the mediator, plus
 * AdMob-only checks: initialization, Unity Ads consent, the adapter disable switch, and a full
 * rewarded show. mediator() and bannerAdUnit() feed the base class. The tests call UnityHelper
 * straight from the test thread and wait on host.messages.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.junit.Test;

/** The AdMob mediator's jobs, through UnityHelper, on example/data/ads-mediation-admob.json. */
public class MediationAdMobTest extends BaseMediationJobs {
    @Override
    String mediator() {
        // This name picks ads-mediation-admob.json, and the app id becomes demo-game-admob when
        // passed to MediationTestHost.
        return "admob";
    }

    @Override
    String bannerAdUnit() {
        return "ca-app-pub-1111222233334444/1000000001";
    }

    @Test
    public void startInitializesGoogleMobileAdsForAdMob() {
        // The whole message is compared as a string, so field order and wording must match
        // exactly.
        assertEquals("{\"isInitSuccessful\":true,\"sdk\":\"admob\",\"message\":\"Mediator initialized.\"}",
                host.messages.last("OnMediatorSdkInitializationFinished"));
        assertTrue(UnityHelper.getAdsNetworkInfo().contains("\"Mediator\":\"admob\""));
    }

    @Test
    public void gdprConsentReachesUnityAdsAndResetWithdrawsIt() {
        // Unity Ads' consent is read back from its own shared preferences file rather than through
        // the SDK.
        SharedPreferences unityAds = host.activity.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE);
        UnityHelper.setGDPRConsent(host.activity, "{\"gvl_unity_ads\": true}", true);
        assertTrue(unityAds.getBoolean("gdpr.consent", false));
        UnityHelper.resetGDPRConsent();
        // Reading with a default of true means only a stored false passes, so an absent key would
        // fail.
        assertEquals(false, unityAds.getBoolean("gdpr.consent", true));
    }

    @Test
    public void adapterDisabledInTheAssignmentsIsBlocked() {
        // Under AdMob the Unity adapter is disabled and Vungle is not; MediationGamTest checks the
        // reverse.
        assertTrue(com.google.ads.mediation.unity.ZadeAdNetworkDisableSwitchUtils.isBlockedByZade("UnityMediationAdapter"));
        assertFalse(com.google.ads.mediation.vungle.ZadeAdNetworkDisableSwitchUtils.isBlockedByZade("VungleMediationAdapter"));
    }

    @Test
    public void rewardedAdLoadsShowsAndCreditsThroughTheAdMobAdapter() throws Exception {
        RewardedAd rwd = UnityHelper.createRewardedAd(host.activity, "RWD_Main");
        UnityHelper.precacheRewardedAd(rwd);
        CoreGame.runUntil(() -> host.messages.last("OnRewardedAdLoaded") != null, 10_000);
        UnityHelper.showRewardedAd(rwd, host.activity, "shop");
        CoreGame.runUntil(() -> host.messages.last("OnRewardedAdDismissed") != null, 10_000);

        assertTrue(host.messages.last("OnRewardedAdDisplayed").contains("\"surfaceName\":\"shop\""));
        String impression = host.messages.last("OnDidTrackImpressionData");
        assertTrue(impression, impression.contains("\\\"providerId\\\":\\\"admob\\\""));
        // The impression data holds JSON escaped inside JSON. The ad unit's "/" was escaped to
        // "\/" once, and the outer escaping turned that into "\\\/". The quotes above carry one
        // level, appearing as \".
        assertTrue(impression, impression.contains("ca-app-pub-1111222233334444\\\\\\/1000000003"));
        // A rewarded ad shown to the end is dismissed with didReceiveCredit "1", unlike an early
        // close.
        assertTrue(host.messages.last("OnRewardedAdDismissed").contains("\"didReceiveCredit\":\"1\""));
    }
}
