/*
 * Drives a banner through the Unity helper calls a game makes: create, position, show, hide and
 * destroy. It then shows a second slot that has no ad and expects it to fail to display. Messages
 * sent to Unity are captured by UnityMessages and tied to each banner through the hash code in
 * their JSON.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.FormatsGame.finishCreativePage;
import static com.meldelix.sdk.mobileads.FormatsGame.runUntilSent;
import static com.meldelix.sdk.mobileads.CoreGame.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class BannerJobTest {

    @Test
    public void bannerLoadsAndShowsThenHidesAndAnEmptySlotFails() throws Exception {
        Activity game = FormatsGame.startedGame();
        try (UnityMessages messages = new UnityMessages()) {
            BannerView banner = unity(() -> UnityHelper.createBannerView(game, "BAN_Main", 0, 0, 320, 50));
            assertNotNull(banner);
            unity(() -> {
                UnityHelper.setBannerAdPosition(game, banner, 0, 100, 320, 50);
                UnityHelper.showBannerAd(game, banner);
                return null;
            });
            // Lets the load run for 500 ms before the BAN_Main creative page is finished, so the
            // page exists by then.
            CoreGame.run(500);
            finishCreativePage("BAN_Main");
            runUntilSent(messages, "OnBannerAdDisplayed");
            // Unity messages name the banner by "objectHashCode" in their JSON, so matching on it
            // tells this banner's messages from any other banner's.
            String id = "\"objectHashCode\":\"" + banner.hashCode() + "\"";
            assertTrue(messages.last("OnBannerAdLoaded").contains(id));
            assertTrue(messages.last("OnBannerAdDisplayed").contains(id));

            unity(() -> {
                UnityHelper.setBannerAdBackgroundColor(banner, "#264681");
                UnityHelper.hide(banner);
                return null;
            });
            // Hiding makes the banner's parent view GONE, not the banner view itself.
            assertEquals(View.GONE, ((View) banner.getParent()).getVisibility());
            unity(() -> {
                UnityHelper.destroyBannerAd(banner);
                return null;
            });

            // BAN_Empty has no ad to serve, so showing it ends in OnBannerAdFailedToDisplay rather
            // than a load.
            BannerView empty = unity(() -> UnityHelper.createBannerView(game, "BAN_Empty", 0, 0, 320, 50));
            unity(() -> {
                // hidden before it was ever positioned or shown: there is no row to hide yet
                UnityHelper.hide(empty);
                UnityHelper.showBannerAd(game, empty);
                return null;
            });
            runUntilSent(messages, "OnBannerAdFailedToDisplay");
            assertTrue(messages.last("OnBannerAdFailedToDisplay").contains("\"objectHashCode\":\"" + empty.hashCode() + "\""));
        }
    }
}
