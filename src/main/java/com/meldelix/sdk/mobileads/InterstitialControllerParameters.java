package com.meldelix.sdk.mobileads;

/**
 * Parameters to be used when creating an InterstitialController.
 */
public class InterstitialControllerParameters extends BaseInterstitialControllerParameters {

}
