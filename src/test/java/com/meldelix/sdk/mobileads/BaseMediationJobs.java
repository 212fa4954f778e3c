package com.meldelix.sdk.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A mediator's job tests: the SDK started once for the class with that mediator, stopped after.
 * The SDK starts once per sandbox and these classes each start it with their own mediator: a
 * configuration of their own gives them a sandbox (class loader, statics) apart from the other
 * SDK tests.
 */
@Config(instrumentedPackages = MediationTestHost.OWN_SANDBOX)
@RunWith(RobolectricTestRunner.class)
public abstract class BaseMediationJobs {
    static MediationTestHost host;

    /** The mediator whose example data file the backend serves: gam, admob or applovin. */
    abstract String mediator();

    /** The network ad unit of the BAN_Main line item in that data file. */
    abstract String bannerAdUnit();

    @Before
    public void startOnce() throws Exception {
        if (host == null) {
            host = new MediationTestHost(mediator());
        }
    }

    @AfterClass
    public static void stopSdk() throws Exception {
        host.close();
        host = null;
        MediationTestHost.stopSdk();
    }

    @Test
    public void bannerLoadsShowsAndReportsItsImpressionThroughTheNetworksAdapter() throws Exception {
        int ilrdBefore = CoreGame.events(host.backend, "impression_ilrd").size();
        BannerView banner = CoreGame.unity(() -> UnityHelper.createBannerView(host.activity, "BAN_Main", 0, 0, 320, 50));
        CoreGame.unityRun(() -> UnityHelper.showBannerAd(host.activity, banner));
        String adUnit = bannerAdUnit().replace("/", "\\\\\\/");
        CoreGame.runUntil(() -> host.messages.last("OnDidTrackImpressionData") != null
                && host.messages.last("OnDidTrackImpressionData").contains(adUnit)
                && CoreGame.events(host.backend, "impression_ilrd").size() > ilrdBefore, 10_000);

        assertTrue(host.messages.last("OnBannerAdLoaded").contains("\"objectHashCode\":\"" + banner.hashCode() + "\""));
        assertNotNull(host.messages.last("OnBannerAdDisplayed"));
        String details = UnityHelper.getLastBannerImpressionDetails(host.activity);
        assertTrue(details, details.contains("\"providerId\":\"" + mediator() + "\""));
        String impression = host.messages.last("OnDidTrackImpressionData");
        assertNotNull("no impression data", impression);
        assertTrue(impression, impression.contains(adUnit) && impression.contains("\\\"revenue\\\":"));
        assertEquals(ilrdBefore + 1, CoreGame.events(host.backend, "impression_ilrd").size());
        CoreGame.unityRun(() -> UnityHelper.destroyBannerAd(banner));
    }
}
