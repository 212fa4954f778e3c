package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

public class AdMobAdNetworkDisableSwitch {

    public static final String DISABLED_SUCCESSFULLY_MESSAGE = "Network Initialization disabled by ZADE";

    /**
     * Returns true and logs when the AdMob mediator reports this adapter disabled.
     */
    public static boolean isBlockedByZade(String networkName){
        if(AdMobMediator.isMediationAdapterDisabled(networkName)){
            AdLog.i(networkName, DISABLED_SUCCESSFULLY_MESSAGE);
            return true;
        }

        return false;
    }
}
