package com.meldelix.sdk.mobileads;

import org.junit.AfterClass;
import org.junit.Before;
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
}
