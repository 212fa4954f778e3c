package com.meldelix.sdk.mobileads;

/**
 * Parameters to be used when creating a RewardedController.
 */
public class RewardedControllerParameters extends InterstitialControllerParameters {

}
