/*
 * Runs the shared mediation jobs with GAM as the mediator, plus GAM-only checks. These cover
 * initialization and the network report, the ad inspector gated on a test device, and the adapter
 * disable switch. Amazon bid keywords are traced from the SDK's track calls into the
 * interstitial's targeting. An ad unit unknown to GAM is shown to fail at the network load. Track
 * calls are found by scanning host.messages.sent().
 */
package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.junit.Test;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The GAM mediator's jobs, through UnityHelper, on example/data/ads-mediation-gam.json. */
public class MediationGamTest extends BaseMediationJobs {
    @Override
    String mediator() {
        return "gam";
    }

    @Override
    String bannerAdUnit() {
        return "/6499/demo/banner";
    }

    @Test
    public void startInitializesGoogleMobileAdsAndReportsItsNetworks() {
        assertEquals("{\"isInitSuccessful\":true,\"sdk\":\"gam\",\"message\":\"Mediator initialized.\"}",
                host.messages.last("OnMediatorSdkInitializationFinished"));
        String info = UnityHelper.getAdsNetworkInfo();
        assertTrue(info, info.contains("\"Mediator\":\"gam\""));
        // The network info lists each network's SDK version in the form name:sdkVersion = value.
        assertTrue(info, info.contains("adx:sdkVersion = 23.6.0"));
    }

    @Test
    public void adInspectorOpensOnlyOnATestDevice() {
        // Without a matching ANDROID_ID the inspector does not open; setting the secure setting to
        // this id makes the device count as a test device.
        assertFalse(UnityHelper.showMediationDebugger());
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c2e3f4a5b6c7d");
        assertTrue(UnityHelper.showMediationDebugger());
    }

    @Test
    public void adapterDisabledInTheAssignmentsIsBlockedUnderGamToo() {
        // Under GAM, Vungle is disabled and Unity is not, the reverse of the AdMob data.
        assertTrue(com.google.ads.mediation.vungle.ZadeAdNetworkDisableSwitchUtils.isBlockedByZade("VungleMediationAdapter"));
        assertFalse(com.google.ads.mediation.unity.ZadeAdNetworkDisableSwitchUtils.isBlockedByZade("UnityMediationAdapter"));
    }

    @Test
    public void amazonBidKeywordsGoIntoTheGamInterstitialRequest() throws Exception {
        // The cast gives access to mCreativeAdapter below, to read the targeting the request was
        // built with.
        InterstitialController i12 = (InterstitialController) UnityHelper.createInterstitialAd(host.activity, "I12_Main");
        UnityHelper.precacheInterstitialAd(i12);
        // The wait ends only once the loaded message names the THIRDPARTY creative, not at the
        // first loaded message.
        CoreGame.runUntil(() -> host.messages.last("OnInterstitialAdLoadedInternal") != null
                && host.messages.last("OnInterstitialAdLoadedInternal").contains("THIRDPARTY"), 10_000);

        // In the track call bodies, the step name sits under videoStart and the outcome under
        // initializeStart, here "amazon:" followed by the bid id captured as group 1.
        Pattern bid = Pattern.compile("\"videoStart\":\"succeeded\",\"initializeStart\":\"amazon:(\\w+)\"");
        String tracked = null;
        StringBuilder all = new StringBuilder();
        // Each sent entry holds the method at index 1 and, when present, the body at index 2. All
        // entries go into all, so a failed assertion prints every message.
        for (String[] m : host.messages.sent()) {
            String body = m.length > 2 ? m[2] : "";
            all.append(m[1]).append(' ').append(body).append('\n');
            Matcher found = bid.matcher(body);
            // When several track calls match, the last one's bid id is kept.
            if (m[1].equals("OnMakeTrackCall") && found.find()) tracked = found.group(1);
        }
        assertNotNull("the Amazon bid was tracked: " + all, tracked);
        CreativeAdapter adapter = i12.mCreativeAdapter;
        // A decorator may wrap the adapter; the targeting keywords live on its primary adapter.
        if (adapter instanceof CreativeAdapterDecorator) {
            adapter = ((CreativeAdapterDecorator) adapter).primaryCreativeAdapter;
        }
        Map<String, String> keywords = ((BaseCreativeAdapter) adapter).mTargetingKeywords;
        // The keyword amzn_b must be the same bid id the track call reported, so the bid went into
        // the GAM request.
        assertEquals(tracked, keywords.get("amzn_b"));
        assertEquals("interstitial", keywords.get("amznslots"));
    }


    @Test
    public void interstitialWithAnAdUnitGamDoesNotKnowFailsToLoad() throws Exception {
        InterstitialAd i12 = UnityHelper.createInterstitialAd(host.activity, "I12_UnknownUnit");
        UnityHelper.precacheInterstitialAd(i12);
        CoreGame.runUntil(() -> host.messages.last("OnInterstitialAdFailedToLoad") != null, 10_000);

        assertTrue(host.messages.last("OnInterstitialAdFailedToLoad").contains("\"objectHashCode\":\"" + i12.hashCode() + "\""));
        // the line item was found; its network's load is what failed
        boolean found = false;
        boolean failed = false;
        for (String[] m : host.messages.sent()) {
            String body = m.length > 2 ? m[2] : "";
            // Track calls for this slot carry its name under videoStart and the step's outcome
            // under initializeStart.
            if (m[1].equals("OnMakeTrackCall") && body.contains("\"videoStart\":\"I12_UnknownUnit\"")) {
                // The two outcomes come in separate calls, so |= gathers them over every message
                // rather than needing both in one body.
                found |= body.contains("\"initializeStart\":\"foundAd\"");
                failed |= body.contains("\"initializeStart\":\"failed\"");
            }
        }
        assertTrue(found && failed);
        assertFalse(UnityHelper.isInterstitialAdAvailable(i12));
    }
}
