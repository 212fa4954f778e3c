/*
 * Covers the image and video creatives. The image test reads the HTML loaded into the creative's
 * WebView, marks the page finished and shows the ad in the ad screen. It then checks that the
 * screen's content view holds the page's container, and closes it. The video test checks the video
 * URI and prepares the player so the ad counts as loaded. It then plays the video to the end,
 * which makes the credit available, taps the congrats view's dismiss link and destroys the screen.
 * The dismissal must report that credit was received.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.FormatsGame.runUntilSent;
import static com.meldelix.sdk.mobileads.CoreGame.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import testsupport.UnityMessages;

/** The image and video creatives: what they load and show, and the video's reward. */
@RunWith(RobolectricTestRunner.class)
public class FirstPartyCreativesTest {

    @Test
    public void anImageCreativeLoadsTheFormatPageWithItsImageAndShows() throws Exception {
        Activity game = FormatsGame.startedGame();
        try (UnityMessages messages = new UnityMessages()) {
            InterstitialAd ad = FormatsGame.precachedInterstitial(game, "I12_Image");
            WebView page = (WebView) ((InterstitialController) ad).mCreativeAdapter.getContent();
            // ShadowWebView keeps the last loadDataWithBaseURL call in a field that has no getter,
            // so it is read by reflection.
            String html = ReflectionHelpers.<ShadowWebView.LoadDataWithBaseURL>getField(shadowOf(page),
                    "lastLoadDataWithBaseURL").data;
            assertTrue(html, html.contains("https://creatives.example.org/img/offer.png"));
            assertTrue(html, html.contains("center"));
            // Calling the creative's WebViewClient directly acts as the page finishing, which is
            // what lets OnInterstitialAdLoaded be sent.
            shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
            runUntilSent(messages, "OnInterstitialAdLoaded");
            assertEquals("IMAGE", unity(() -> UnityHelper.getAdCreativeType(ad)));

            unity(() -> {
                UnityHelper.showInterstitialAd(ad, "level_end");
                return null;
            });
            ActivityController<InterstitialActivity> screen = FormatsGame.launchAdScreen(game);
            runUntilSent(messages, "OnInterstitialAdDisplayed");
            // The WebView sits in a container that is added straight into the ad screen's content
            // view.
            assertEquals(screen.get().findViewById(android.R.id.content), ((ViewGroup) page.getParent()).getParent());
            FormatsGame.closeAdScreen(screen);
            runUntilSent(messages, "OnInterstitialAdDismissed");
        }
    }

    @Test
    public void aVideoPlayedToTheEndCreditsTheRewardAndCloses() throws Exception {
        Activity game = FormatsGame.startedGame();
        try (UnityMessages messages = new UnityMessages()) {
            RewardedAd ad = FormatsGame.precachedRewarded(game, "RWD_Video");
            ViewGroup player = (ViewGroup) ((RewardedController) ad).mCreativeAdapter.getContent();
            VideoView video = (VideoView) player.getChildAt(0);
            assertEquals("https://creatives.example.org/video/offer.mp4", shadowOf(video).getVideoURIString());
            // Invoking the prepared listener, here with no media player, is what marks the video
            // ad as loaded.
            shadowOf(video).getOnPreparedListener().onPrepared(null);
            runUntilSent(messages, "OnRewardedAdLoaded");

            unity(() -> {
                UnityHelper.showRewardedAd(ad, game, "shop");
                return null;
            });
            ActivityController<InterstitialActivity> screen = FormatsGame.launchAdScreen(game);
            runUntilSent(messages, "OnRewardedAdDisplayed");
            assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
            // No credit may be offered while the video is still playing, only after completion.
            assertNull(messages.last("OnCreditAvailable"));

            shadowOf(video).getOnCompletionListener().onCompletion(null);
            runUntilSent(messages, "OnCreditAvailable");
            // the congrats view, then its dismiss link
            WebView congrats = findCongrats(screen.get());
            // The dismiss link is passed through shouldOverrideUrlLoading, as if it had been
            // tapped in the congrats page.
            shadowOf(congrats).getWebViewClient().shouldOverrideUrlLoading(congrats, "zapbridge://w2eCongratsDismiss");
            CoreGame.run(100);
            // Dismissal is only reported once the ad screen has gone through pause, stop and
            // destroy.
            screen.pause().stop().destroy();
            runUntilSent(messages, "OnRewardedAdDismissed");
            assertEquals("1", new JSONObject(messages.last("OnRewardedAdDismissed")).getString("didReceiveCredit"));
        }
    }

    /**
     * Searches the direct children of the content view's first child for the congrats view, and
     * returns null when none is present.
     */
    private static WebView findCongrats(InterstitialActivity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof IncentivizedCongratsView) {
                return (WebView) container.getChildAt(i);
            }
        }
        return null;
    }
}
