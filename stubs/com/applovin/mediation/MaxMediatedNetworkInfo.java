// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), written from its callers in this project.
package com.applovin.mediation;

/** A mediated network whose adapter the app bundles. */
public interface MaxMediatedNetworkInfo {
    enum InitializationStatus {
        INITIALIZING(-1), DOES_NOT_APPLY(0), INITIALIZED_SUCCESS(1), INITIALIZED_FAILURE(2), INITIALIZED_UNKNOWN(3), NOT_INITIALIZED(4);

        private final int code;

        InitializationStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    String getName();

    String getAdapterClassName();

    String getAdapterVersion();

    String getSdkVersion();

    InitializationStatus getInitializationStatus();
}
