/*
 * Builds a Mediator for a MediatorType by mapping the type to a fully qualified class name. That
 * class is then created reflectively through its public no-argument constructor, so the mediator
 * implementations are looked up only at run time.
 */
package com.meldelix.sdk.mobileads.mediator;

import com.meldelix.sdk.mobileads.util.AdLog;

public class MediatorFactory {
    static final String APPLOVIN_MEDIATOR_CLASS_NAME = "com.meldelix.sdk.mobileads.AppLovinMediator";
    static final String ADMOB_MEDIATOR_CLASS_NAME = "com.meldelix.sdk.mobileads.AdMobMediator";
    static final String GAM_MEDIATOR_CLASS_NAME = "com.meldelix.sdk.mobileads.GAMMediator";

    private static final String LOG_TAG = MediatorFactory.class.getSimpleName();

    public static Mediator create(MediatorType mediatorType) {
        final String mediatorClass = getMediatorClass(mediatorType);
        // A null type, or one without a mapped class, is logged as an error. A missing class, a
        // failed construction or a failed cast is logged at debug level. Every failure path ends
        // in the null return.
        if (mediatorClass == null) {
            AdLog.e(LOG_TAG, "Invalid mediator type: " + mediatorType);
        } else {
            try {
                return (Mediator) Class.forName(mediatorClass).getConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                AdLog.d(LOG_TAG, mediatorClass + " class not found!");
            } catch (Exception e) {
                AdLog.d(LOG_TAG, e.getMessage());
            }
        }
        return null;
    }

    private static String getMediatorClass(MediatorType mediatorType) {
        if (mediatorType == null) {
            return null;
        }

        String mediatorClass = null;
        switch (mediatorType) {
            case ADMOB:
                mediatorClass = ADMOB_MEDIATOR_CLASS_NAME;
                break;
            case GAM:
                mediatorClass = GAM_MEDIATOR_CLASS_NAME;
                break;
            case APPLOVIN:
                mediatorClass = APPLOVIN_MEDIATOR_CLASS_NAME;
                break;
        }

        return mediatorClass;
    }
}
