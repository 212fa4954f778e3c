// Stand-in for the Google Mobile Ads SDK (play-services-ads), written from its callers in this project.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.VersionInfo;

/** Base class of the mediation adapters: each tells its own version and its network SDK's. */
public abstract class Adapter {
    public abstract VersionInfo getVersionInfo();

    public abstract VersionInfo getSDKVersionInfo();
}
