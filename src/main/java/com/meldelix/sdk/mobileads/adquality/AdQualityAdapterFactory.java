/*
 * Builds an adapter only for the ISAdQuality name, and only when the SDK class can be loaded by
 * reflection. The adapter then drives that SDK entirely through reflection. start looks up the
 * singleton through getInstance, calls initialize with the app id, records SUCCESS or FAILED, and
 * reports the time taken and the outcome. changeUserId repeats the singleton lookup on each call,
 * only logs its failures, and leaves the init status unchanged.
 */
package com.meldelix.sdk.mobileads.adquality;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.MeldelixAdsTracker;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.Method;

/** Makes the adapter of an ad quality SDK that is on the class path. */
public final class AdQualityAdapterFactory {
    private static final String LOG_TAG = AdQualityAdapterFactory.class.getSimpleName();
    static final String IS_AD_QUALITY_CLASS = "com.ironsource.adqualitysdk.sdk.IronSourceAdQuality";

    private AdQualityAdapterFactory() { }

    /** Null when the SDK is unknown or not on the class path. */
    public static AdQualityAdapter createAdQualityAdapterFactory(String sdkName) {
        // Any other name returns null before any class loading is tried.
        if (!AdQualityConstants.IS_AD_QUALITY_SDK_NAME.equals(sdkName)) {
            return null;
        }
        Class<?> sdkClass = ReflectionClass.load(IS_AD_QUALITY_CLASS);
        return sdkClass != null ? new ReflectionAdQualityAdapter(sdkClass) : null;
    }

    /** Calls the SDK's singleton (getInstance) by reflection: initialize(Context, appKey), changeUserId(String). */
    static final class ReflectionAdQualityAdapter implements AdQualityAdapter {
        private final Class<?> mSdkClass;
        /**
         * Written by start and read through getAqInitStatus, possibly on another thread. It stays
         * NOT_STARTED until start runs.
         */
        private volatile AqInitStatus mStatus = AqInitStatus.NOT_STARTED;

        ReflectionAdQualityAdapter(Class<?> sdkClass) {
            mSdkClass = sdkClass;
        }

        @Override
        public void start(Context context, AdReportService reportService) {
            // The duration covers the reflective lookups and initialize. It is reported on failure
            // as well as on success.
            long startMs = System.currentTimeMillis();
            AdQualityInitErrorCode error = null;
            try {
                Object sdk = mSdkClass.getMethod("getInstance").invoke(null);
                Method initialize = mSdkClass.getMethod("initialize", Context.class, String.class);
                initialize.invoke(sdk, context, MeldelixAdsTracker.getAppId());
                mStatus = AqInitStatus.SUCCESS;
            } catch (NoSuchMethodException | IllegalAccessException e) {
                error = AdQualityInitErrorCode.ReflectionError;
            } catch (Exception e) {
                error = AdQualityInitErrorCode.InitializationFailed;
            }
            if (error != null) {
                mStatus = AqInitStatus.FAILED;
                AdLog.w(LOG_TAG, "Ad quality SDK not initialised: " + error.causeString);
            }
            // Without a report service the outcome is only logged (on failure) and kept in
            // mStatus.
            if (reportService != null) {
                reportService.reportAqInitialized(System.currentTimeMillis() - startMs, error == null, error);
            }
        }

        @Override
        public AqInitStatus getAqInitStatus() {
            return mStatus;
        }

        @Override
        public void changeUserId(String userId) {
            try {
                Object sdk = mSdkClass.getMethod("getInstance").invoke(null);
                mSdkClass.getMethod("changeUserId", String.class).invoke(sdk, userId);
            } catch (Exception e) {
                AdLog.w(LOG_TAG, "Unable to change the ad quality user id: " + e);
            }
        }
    }
}
