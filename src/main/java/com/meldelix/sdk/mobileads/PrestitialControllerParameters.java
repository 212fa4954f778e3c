package com.meldelix.sdk.mobileads;

/**
 * Parameters to be used when creating a PrestitialController.
 */
public class PrestitialControllerParameters extends InterstitialControllerParameters {

}
