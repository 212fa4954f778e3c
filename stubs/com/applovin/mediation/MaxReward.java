// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), written from its callers in this project.
package com.applovin.mediation;

/** The reward a rewarded ad grants. */
public interface MaxReward {
    String getLabel();

    int getAmount();
}
