/*
 * Checks that impression tracking for an interstitial comes on show, not on load. After precache
 * and the page finishing, no impression data has been sent. Once the ad screen launches, both
 * OnDidTrackImpressionData and OnDidTrackImpression arrive. The data message holds its details as
 * JSON strings inside JSON, so each is parsed twice.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.FormatsGame.finishCreativePage;
import static com.meldelix.sdk.mobileads.FormatsGame.runUntilSent;
import static com.meldelix.sdk.mobileads.CoreGame.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class ImpressionTrackingJobTest {

    @Test
    public void aShownAdIsTrackedWithItsImpressionAndRevenue() throws Exception {
        Activity game = FormatsGame.startedGame();
        try (UnityMessages messages = new UnityMessages()) {
            InterstitialAd ad = FormatsGame.precachedInterstitial(game, "I12_Main");
            finishCreativePage("I12_Main");
            runUntilSent(messages, "OnInterstitialAdLoaded");
            // Loaded but not shown: any impression data now would mean tracking fired at load
            // time.
            assertNull(messages.last("OnDidTrackImpressionData"));
            unity(() -> {
                UnityHelper.showInterstitialAd(ad, "victory");
                return null;
            });
            ActivityController<InterstitialActivity> screen = FormatsGame.launchAdScreen(game);
            runUntilSent(messages, "OnDidTrackImpressionData");
            runUntilSent(messages, "OnDidTrackImpression");

            // The plain impression message is a "meldelix:"-prefixed string, not JSON.
            assertTrue(messages.last("OnDidTrackImpression").startsWith("meldelix:"));
            JSONObject data = new JSONObject(messages.last("OnDidTrackImpressionData"));
            // impressionDetails is a string field, so it is wrapped in a new JSONObject;
            // revenueDetails below is handled the same way.
            JSONObject impression = new JSONObject(data.getString("impressionDetails"));
            assertEquals("I12_Main", impression.getString("slotName"));
            assertEquals("victory", impression.getString("surfaceName"));
            assertEquals(102, impression.getLong("lineItemId"));
            // Revenue is a double, so it is compared within 1e-9.
            assertEquals(0.0025, new JSONObject(data.getString("revenueDetails")).getDouble("revenue"), 1e-9);

            // Closing and destroying the ad leaves nothing on I12_Main for later tests that share
            // the started SDK.
            FormatsGame.closeAdScreen(screen);
            unity(() -> {
                UnityHelper.destroyInterstitialAd(ad);
                return null;
            });
        }
    }
}
