package com.meldelix.sdk.mobileads;

/**
 * Parameters to be used when creating a MeldelixInGameController.
 */
public class MeldelixInGameControllerParameters extends BaseAdSlotControllerParameters {

}
