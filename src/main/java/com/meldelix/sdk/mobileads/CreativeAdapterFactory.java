/*
 * Maps a MediatorType to the fully qualified class name of the matching integration factory. It
 * also defines the string keys of a parameter map handed to adapter factories. Typed getters read
 * entries out of that map, checking each value's type so that a missing or mismatched entry yields
 * null instead of an exception. Callers put values under these keys, then read them back through
 * the getters; a null map is not checked and fails on vars.get.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

public class CreativeAdapterFactory {

    private static final String LOG_TAG = CreativeAdapterFactory.class.getSimpleName();

    /**
     * Integration factories are named by plain strings, so this class holds no compile-time
     * reference to the integration packages.
     */
    public static final String GAMCreativeAdapterFactoryClass = "com.meldelix.sdk.mobileads.gamintegration.GAMCreativeAdapterFactory";
    public static final String AdMobCreativeAdapterFactoryClass = "com.meldelix.sdk.mobileads.admobintegration.AdMobCreativeAdapterFactory";
    public static final String AppLovinCreativeAdapterFactoryClass = "com.meldelix.sdk.mobileads.applovinintegration.AppLovinCreativeAdapterFactory";

    public static CreativeAdapter instantiate(CreativeAdapterType type, Map<String, Object> params) {
        return null;
    }

    /**
     * Returns a class name for ADMOB, GAM or APPLOVIN. For example, GAM yields the
     * GAMCreativeAdapterFactoryClass string. A null argument logs an error and returns null, and
     * any other enum value falls to the default branch and returns null without logging.
     */
    public static final String getCreativeAdapterFactoryClassName(MediatorType mediatorType) {

        if (mediatorType == null) {
            AdLog.e(LOG_TAG, "Mediator type is null.");
            return null;
        }

        switch (mediatorType) {
            case ADMOB:
                return AdMobCreativeAdapterFactoryClass;
            case GAM:
                return GAMCreativeAdapterFactoryClass;
            case APPLOVIN:
                return AppLovinCreativeAdapterFactoryClass;
            default:
                return null;
        }

    }

    /**
     * Keys for the parameter map. Of these, the getters in this class read the Ad, Delegate,
     * ReportService and AdConfiguration entries.
     */
    public static final String CreativeAdapterFactoryAdServiceMap = "CreativeAdapterFactoryAdServiceMap";
    public static final String CreativeAdapterFactoryAd = "CreativeAdapterFactoryAd";
    public static final String CreativeAdapterFactoryDelegate = "CreativeAdapterFactoryDelegate";
    public static final String CreativeAdapterFactoryFacebookDelegate = "CreativeAdapterFactoryFacebookDelegate";
    public static final String CreativeAdapterFactoryReportService = "CreativeAdapterFactoryReportService";
    public static final String CreativeAdapterFactoryAdConfiguration = "CreativeAdapterFactoryAdConfiguration";
    public static final String CreativeAdapterFactoryAppID = "CreativeAdapterFactoryAppID";
    public static final String CreativeAdapterFactoryMaxAdWidth = "CreativeAdapterFactoryMaxAdWidth";
    public static final String CreativeAdapterFactoryMaxAdHeight = "CreativeAdapterFactoryMaxAdHeight";
    public static final String CreativeAdapterFactoryAdImpressionDetails = "CreativeAdapterFactoryAdImpressionDetails";
    public static final String CreativeAdapterFactoryClientConfigOptions = "CreativeAdapterFactoryClientConfigOptions";

    /**
     * instanceof is false for a missing key, a null value or a value of another type, so each of
     * these cases returns null. A String stored under CreativeAdapterFactoryAd gives null rather
     * than a ClassCastException.
     */
    protected static LineItem getLineItem(Map<String,Object> vars) {
        Object ad = vars.get(CreativeAdapterFactory.CreativeAdapterFactoryAd);
        if(ad instanceof LineItem) {
            return (LineItem) ad;
        }
        return null;
    }

    /**
     * Same pattern as getLineItem: the delegate entry is returned only when it implements
     * CreativeAdapterDelegate, otherwise null.
     */
    protected static CreativeAdapterDelegate getCreativeAdapterDelegate(Map<String,Object> vars) {
        Object callbacks = vars.get(CreativeAdapterFactory.CreativeAdapterFactoryDelegate);
        if(callbacks instanceof CreativeAdapterDelegate) {
            return (CreativeAdapterDelegate)callbacks;
        }
        return null;
    }

    /**
     * Returns null unless the report service entry is an AdReportService.
     */
    protected static AdReportService getAdReportService(Map<String,Object> vars) {
        Object reportService = vars.get(CreativeAdapterFactory.CreativeAdapterFactoryReportService);
        if(reportService instanceof AdReportService) {
            return (AdReportService)reportService;
        }
        return null;
    }


    /**
     * Returns null unless the configuration entry is an AdConfiguration.
     */
    protected static AdConfiguration getAdConfiguration(Map<String,Object> vars) {
        Object adConfiguration = vars.get(CreativeAdapterFactory.CreativeAdapterFactoryAdConfiguration);
        if(adConfiguration instanceof AdConfiguration) {
            return (AdConfiguration)adConfiguration;
        }
        return null;
    }

}
