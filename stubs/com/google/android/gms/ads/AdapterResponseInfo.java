// Stand-in for the Google Mobile Ads SDK (play-services-ads), written from its callers in this project.
package com.google.android.gms.ads;

/** Which ad source served the ad. */
public final class AdapterResponseInfo {
    private final String adapterClassName;
    private final String adSourceName;
    private final long latencyMillis;

    public AdapterResponseInfo(String adapterClassName, String adSourceName, long latencyMillis) {
        this.adapterClassName = adapterClassName;
        this.adSourceName = adSourceName;
        this.latencyMillis = latencyMillis;
    }

    public String getAdapterClassName() { return adapterClassName; }

    public String getAdSourceName() { return adSourceName; }

    public long getLatencyMillis() { return latencyMillis; }
}
