package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

public class AdMobAdNetworkDisableSwitch {

    public static final String DISABLED_SUCCESSFULLY_MESSAGE = "Network Initialization disabled by ZADE";

    /**
     * Returns true and logs when the AdMob or the GAM mediator reports this adapter disabled (each
     * list is filled only when its mediator starts).
     */
    public static boolean isBlockedByZade(String networkName){
        if(AdMobMediator.isMediationAdapterDisabled(networkName) || GAMMediator.isMediationAdapterDisabled(networkName)){
            AdLog.i(networkName, DISABLED_SUCCESSFULLY_MESSAGE);
            return true;
        }

        return false;
    }
}
