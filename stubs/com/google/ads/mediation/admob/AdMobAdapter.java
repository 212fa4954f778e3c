// Stand-in for the Google Mobile Ads SDK (play-services-ads), written from its callers in this project.
package com.google.ads.mediation.admob;

/** The AdMob network's own adapter: its class is the key of the AdMob request extras. */
public final class AdMobAdapter {
}
