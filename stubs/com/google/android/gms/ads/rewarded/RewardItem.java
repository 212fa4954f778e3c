// Stand-in for the Google Mobile Ads SDK (play-services-ads), written from its callers in this project.
package com.google.android.gms.ads.rewarded;

/** The reward a rewarded ad grants. */
public interface RewardItem {
    int getAmount();

    String getType();
}
