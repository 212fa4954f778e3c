package com.meldelix.sdk.mobileads.ats;

/**
 * Loaded by reflection in ATSController, so implementations must live in a class that is not
 * referenced at compile time.
 */
public interface ATSAdapter {
    /**
     * Process a new configuration payload.
     *
     * @param configuration         the new configuration to be processed
     * @param gdprStatus            {@link ATSGDPRConsentStatus} containing the consent statuses that needs to be processed
     * @param ccpaApplicableAndOptIn CCPA applicable and opt-in
     */
    void process(String configuration, final ATSGDPRConsentStatus gdprStatus, boolean ccpaApplicableAndOptIn);

    /**
     * Invalidate last processed configuration.
     */
    void invalidateLastProcessedConfiguration();
}
