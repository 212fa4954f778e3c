/*
 * Base Mediator whose initialize stores the context, delegate, report service and mediator context
 * for subclasses to use. It gives empty defaults for SDK initialization, GDPR consent, do-not-sell
 * and player identifier, and returns false from showMediationDebugger. Nothing in this class
 * assigns adsNetworkInfo, so getAdsNetworkInfo returns null unless a subclass sets it. An enum of
 * network keys, each paired with a lowercase string, is nested here.
 */
package com.meldelix.sdk.mobileads.mediator;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.AdsNetworkInfo;
import com.meldelix.sdk.mobileads.config.MediatorContext;

import java.util.Map;

public abstract class BaseMediator implements Mediator {

    protected AdReportService reportService;
    protected AdsDelegate adsDelegate;
    protected AdsNetworkInfo adsNetworkInfo;
    protected Context context;
    protected MediatorContext mediatorContext;

    @Override
    public AdsNetworkInfo getAdsNetworkInfo() {
        return adsNetworkInfo;
    }

    @Override
    public void initialize(Context activityContext, AdsDelegate delegate, AdReportService reportService, MediatorContext mediatorContext) {
        this.adsDelegate = delegate;
        this.context = activityContext;
        this.reportService = reportService;
        this.mediatorContext = mediatorContext;
    }

    /**
     * This and the other empty methods below are no-op hooks that subclasses override when their
     * network needs them.
     */
    @Override
    public void initializeSdkIfNecessary() {

    }

    @Override
    public void preInitializeNetworkSdks() {

    }

    @Override
    public void resetGDPRConsent() {

    }

    @Override
    public void setDoNotSell() {

    }

    @Override
    public void setGDPRConsent() {

    }

    @Override
    public void setGDPRConsent(Map<String, Boolean> networkRegulatoryFlagMap, boolean isConsentDeclined) {

    }

    @Override
    public void setPlayerIdentifier(String playerIdentifier) {

    }

    /**
     * False tells the caller that no debugger was shown.
     */
    @Override
    public boolean showMediationDebugger() {
        return false;
    }

    /**
     * Each constant holds a fixed lowercase key, such as GOOGLE_BIDDING with "google_bidding".
     * Finding a constant from its key string means searching values(), since no lookup method is
     * defined here.
     */
    public enum EOSNetworkInitNetworkKey {
        ADMOB("admob"),
        APPLOVIN("applovin"),
        APS("aps"),
        BIDMACHINE("bidmachine"),
        BIGO("bigo"),
        BYTEDANCE("bytedance"),
        CHARTBOOST("chartboost"),
        FYBER("fyber"),
        GAM("gam"),
        GOOGLE("google"),
        HYPRMX("hyprmx"),
        GOOGLE_BIDDING("google_bidding"),
        INMOBI("inmobi"),
        IRONSOURCE("ironsource"),
        LINE("line"),
        LINKEDIN("linkedin"),
        META("meta"),
        MINTEGRAL("mintegral"),
        MOBILEFUSE("mobilefuse"),
        MOLOCO("moloco"),
        MYTARGET("mytarget"),
        OGURY("ogury"),
        PUBMATIC("pubmatic"),
        RAD("rad"),
        SMAATO("smaato"),
        UNITYADS("unityads"),
        VERVE("verve"),
        VUNGLE("vungle"),
        YANDEX("yandex"),
        YSO("yso");

        private final String networkName;

        EOSNetworkInitNetworkKey(String networkName) {
            this.networkName = networkName;
        }

        public String getNetworkName() {
            return this.networkName;
        }
    }

}
