package com.meldelix.sdk.mobileads.googleplayservices;

import android.content.Context;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Method;

/**
 * Reads the Play services advertising id and limited-ad-tracking flag by reflection, so the SDK
 * runs without Play services on the class path. Blocking: call it off the main thread.
 */
public class GooglePlayServicesProxy {
    private static final String LOG_TAG = GooglePlayServicesProxy.class.getSimpleName();
    private static final String ADVERTISING_ID_CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    private static final GooglePlayServicesProxy INSTANCE = new GooglePlayServicesProxy();

    private volatile String mAdId;
    private volatile boolean mLimitedAdTracking;

    private GooglePlayServicesProxy() { }

    public static GooglePlayServicesProxy getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the id and the flag. Throws ClassNotFoundException when Play services is absent;
     * any other failure leaves the last values and is logged.
     */
    public void loadAdvertisingInfo(Context context) throws ClassNotFoundException {
        Class<?> clientClass = Class.forName(ADVERTISING_ID_CLIENT);
        try {
            Method getInfo = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
            Object info = getInfo.invoke(null, context);
            if (info == null) {
                return;
            }
            Object id = info.getClass().getMethod("getId").invoke(info);
            Object limited = info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            mAdId = id != null ? id.toString() : null;
            mLimitedAdTracking = limited instanceof Boolean && (Boolean) limited;
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Unable to read the advertising id: " + e);
        }
    }

    public String getAdId() {
        return mAdId;
    }

    public boolean getLimitedAdTracking() {
        return mLimitedAdTracking;
    }
}
