package com.meldelix.sdk.mobileads;

/**
 * Interface to mark an ad as high value or not.
 */
public interface HighValueAd {
    /**
     * Returns whether a line item of the ad has `isHighValueAd` flag.
     *
     * @return True if the ad is high value. False otherwise.
     */
    boolean isHighValueAd();

    /**
     * Enum to mark an ad's HVA state. It can have a state when its HVA is not supported or not applicable.
     */
    enum HighValueAdState {
        /**
         * DISABLED suppresses encoding of the HVA custom data; the other states still encode a
         * flag.
         */
        DISABLED, NOT_SUPPORTED, NOT_HIGH_VALUE, HIGH_VALUE
    }

    /**
     * Returns the HVA state.
     *
     * @return the HVA state.
     */
    HighValueAdState getHighValueAdState();
}
