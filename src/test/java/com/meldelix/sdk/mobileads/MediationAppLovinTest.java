/*
 * Runs the shared mediation jobs with AppLovin MAX as the mediator, plus MAX-only checks. These
 * cover what start hands MAX (SDK key, disabled adapters, the debugger, the network report) and
 * how consent and the US privacy string reach it. A last test checks that a floor-priced
 * interstitial is followed by a reservebid ad at a raised floor.
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.junit.Test;

/** The AppLovin MAX mediator's jobs, through UnityHelper, on example/data/ads-mediation-applovin.json. */
public class MediationAppLovinTest extends BaseMediationJobs {
    @Override
    String mediator() {
        return "applovin";
    }

    @Override
    String bannerAdUnit() {
        return "a1b2c3d4e5f60001";
    }

    @Test
    public void startInitializesMaxWithTheSdkKeyAndDisabledAdapters() throws Exception {
        assertEquals("{\"isInitSuccessful\":true,\"sdk\":\"applovin\",\"message\":\"Mediator initialized.\"}",
                host.messages.last("OnMediatorSdkInitializationFinished"));
        // The SDK key comes from the mediation data file through the SDK's start.
        assertEquals("demo-max-sdk-key-7f3a", AppLovinSdk.getInstance(host.activity).getInitializationConfiguration().getSdkKey());
        // The disabled adapter reaches MAX as a full class name in an extra parameter, under the
        // key as it stands.
        assertEquals("com.applovin.mediation.adapters.VungleMediationAdapter",
                AppLovinSdk.getInstance(host.activity).getSettings().getExtraParameters().get("x4R1e"));
        // This returns true with no test-device setup, unlike the GAM check.
        assertTrue(UnityHelper.showMediationDebugger());
        // the mediated networks are reported 10 s after start; with none, the whole sentinel
        assertTrue(UnityHelper.getAdsNetworkInfo(), UnityHelper.getAdsNetworkInfo().contains("networksInfo:no_available_mediated_networks;"));
    }

    @Test
    public void consentReachesMaxAndTheConsentChangedBroadcastSetsDoNotSell() throws Exception {
        UnityHelper.setGDPRConsent(host.activity, "{}", false);
        // The reset that follows clears consent again, so it does not carry into later tests.
        assertTrue(AppLovinPrivacySettings.hasUserConsent(host.activity));
        UnityHelper.resetGDPRConsent();
        assertFalse(AppLovinPrivacySettings.hasUserConsent(host.activity));

        // Under the IAB US privacy format, the third character Y means the user opted out of sale.
        // The SDK only reads the string when the consent-changed local broadcast arrives, hence
        // the broadcast and the 100 ms run.
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putString("IABUSPrivacy_String", "1YYN").commit();
        LocalBroadcastManager.getInstance(host.activity).sendBroadcast(new Intent("com.meldelix.ads.consent.changed"));
        CoreGame.run(100);
        assertTrue(AppLovinPrivacySettings.isDoNotSell(host.activity));
        // The key is removed so later tests do not start opted out.
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().remove("IABUSPrivacy_String").commit();
    }

    @Test
    public void interstitialAtItsFloorIsFollowedByAReservebidAdAtTheRaisedFloor() throws Exception {
        InterstitialAd i12 = UnityHelper.createInterstitialAd(host.activity, "I12_Main");
        UnityHelper.precacheInterstitialAd(i12);
        // The first load is the floor-priced ad, whose revenue is 2.5 / 1000 = 0.0025.
        CoreGame.runUntil(() -> host.messages.last("OnInterstitialAdLoadedInternal") != null
                && host.messages.last("OnInterstitialAdLoadedInternal").contains("\"Revenue\":0.0025"), 10_000);
        // The extra 500 ms gives the reservebid load time to finish before the show.
        CoreGame.run(500);
        UnityHelper.showInterstitialAd(i12, "menu");
        CoreGame.runUntil(() -> host.messages.last("OnInterstitialAdDismissed") != null, 10_000);

        String impression = host.messages.last("OnDidTrackImpressionData");
        // primary ad: floor 2.5 (CPM); reservebid: 2.5 x 1.2 = 3.0 on its own ad unit
        assertTrue(impression, impression.contains("\\\"networkPlacement\\\":\\\"a1b2c3d4e5f6000a\\\""));
        // A revenue of 3.0 / 1000 = 0.003 shows the ad actually shown was the reservebid one, not
        // the primary at 0.0025.
        assertTrue(impression, impression.contains("\\\"revenue\\\":0.003"));
    }

}
