package com.meldelix.sdk.mobileads.admobintegration;

/**
 * admob track message callback delegate java class
 */
public interface AdMobTrackDelegate {
    /**
     * make track call
     * @param vic
     *      creative id
     * @param type
     *      type
     *
     * @param first_party_data
     *      first_party_data
     *
     * @param first_party_data_version
     *      first_party_data_version
     *
     * @param privacy_signals
     *      privacy_signals
     *
     * @param impression_type
     *      impression_type
     *
     * @param uuid
     *      uuid
     *
     * @param sdk_version
     *      sdk_version
     */
    void makeTrackCall(String vic, String type,
            String first_party_data,
                String first_party_data_version, String privacy_signals,
                String impression_type,
                String uuid, String sdk_version);
}
