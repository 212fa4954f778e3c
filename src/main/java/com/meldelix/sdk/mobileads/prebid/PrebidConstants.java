/*
 * Keys and per-bidder metadata for prebidding. BidderType links each supported bidder to its short
 * key, its demand partner class name, and the EOS experiment name used to find its assignment. It
 * also links each bidder to the keys and network name tied to its results. Other classes loop over
 * BidderType.values() to visit every bidder. The remaining constants are JSON field names read
 * from each prebid entry.
 */
package com.meldelix.sdk.mobileads.prebid;

public class PrebidConstants {
    public enum BidderType {
        /**
         * RAD has no error key, so getErrorKey returns null for it and callers must allow for
         * that.
         */
        RAD("rad",
                RAD_DEMAND_PARTNER_CLASS_NAME,
                EOS_ASSIGNMENT_RAD_KEY,
                RAD_RESPONSE_KEY,
                null,
                RAD_NETWORK_NAME),

        /**
         * The key "aps" is what AmazonPrebidderConfiguration returns as its bidder name, and
         * PrebidConfiguration matches it against removal lists.
         */
        APS("aps",
                AMAZON_DEMAND_PARTNER_CLASS_NAME,
                EOS_ASSIGNMENT_AMAZON_KEY,
                AMAZON_RESPONSE_KEY,
                AMAZON_ERROR_KEY,
                AMAZON_NETWORK_NAME);

        private final String key;
        private final String demandPartnerClassName;
        private final String eosExperimentName;
        private final String responseKey;
        private final String errorKey;
        private final String networkName;

        /**
         * The constants above refer to private static fields declared later in the outer class.
         * This compiles because those fields are compile-time constant Strings.
         */
        BidderType(String key,
                   String demandPartnerClassName,
                   String eosExperimentName,
                   String responseKey,
                   String errorKey,
                   String networkName) {
            this.key = key;
            this.demandPartnerClassName = demandPartnerClassName;
            this.eosExperimentName = eosExperimentName;
            this.responseKey = responseKey;
            this.errorKey = errorKey;
            this.networkName = networkName;
        }

        public String getKey() {
            return key;
        }

        public String getDemandPartnerClassName() {
            return demandPartnerClassName;
        }

        public String getEosExperimentName() {
            return eosExperimentName;
        }

        public String getResponseKey() {
            return responseKey;
        }

        public String getErrorKey() {
            return errorKey;
        }

        public String getNetworkName() {
            return networkName;
        }
    }

    private static final String RAD_NETWORK_NAME = "RAD";
    private static final String AMAZON_NETWORK_NAME = "APS";

    private static final String EOS_ASSIGNMENT_RAD_KEY = "zade_rad";
    private static final String EOS_ASSIGNMENT_AMAZON_KEY = "zade_amazon";

    private static final String RAD_DEMAND_PARTNER_CLASS_NAME =
            "com.meldelix.sdk.mobileads.radintegration.RadDemandPartner";
    private static final String AMAZON_DEMAND_PARTNER_CLASS_NAME =
            "com.meldelix.sdk.mobileads.amazon.AmazonPrebidDemandPartner";

    public static final String CONFIG_ID_KEY = "config_id";
    public static final String NAME_KEY = "name";
    public static final String AD_UNIT_KEY = "ad_unit";
    public static final String HEIGHT_KEY = "height";
    public static final String WIDTH_KEY = "width";

    // RAD values
    public static final String RAD_RESPONSE_KEY = "PrebidMaxMediationAdapterExtraResponseId";

    // Amazon values
    public static final String AMAZON_RESPONSE_KEY = "amazon_ad_response";
    public static final String AMAZON_ERROR_KEY = "amazon_ad_error";
    /**
     * Read by AmazonPrebidderConfiguration.createConfigData, which drops the entry when this value
     * is empty.
     */
    public static final String AMAZON_UUID_KEY = "amazon_uuid";
}
