/*
 * Decides whether network initialization is disabled for the active mediator, using GAMMediator's
 * list when no mediator type is set or the type is GAM, and AdMobMediator's check for AdMob; a
 * block is logged under the caller's tag.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

public class GAMAdNetworkDisableSwitch {

    public static final String DISABLED_SUCCESSFULLY_ERROR_MESSAGE = "Initialization failed: Network Initialization disabled by " +
            "ZADE";

    public static boolean isBlockedByZade(final String logTag) {
        boolean isAdioDisableAdapterSet = false;
        MediatorType currentMediator = MeldelixAdsManager.getInstance().getMediatorType();
        if (null == currentMediator) {
            // The logTag string itself is the lookup key, matched exactly against GAMMediator's
            // stored adapter class names; a mediator type that is neither GAM nor AdMob returns
            // false.
            if (GAMMediator.isMediationAdapterDisabled(logTag)) {
                isAdioDisableAdapterSet = true;
            }
        } else if (currentMediator.isGAM() && GAMMediator.isMediationAdapterDisabled(logTag)) {
            isAdioDisableAdapterSet = true;
        } else if (currentMediator.isAdMob() && AdMobMediator.isMediationAdapterDisabled(logTag)) {
            isAdioDisableAdapterSet = true;
        }

        if (isAdioDisableAdapterSet) {
            AdLog.i(logTag, DISABLED_SUCCESSFULLY_ERROR_MESSAGE);
            return true;
        }
        return false;
    }
}
