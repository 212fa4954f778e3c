/*
 * Starts the AppLovin SDK with MAX mediation and forwards privacy consent, do-not-sell and player
 * identity to it. initializeSdkIfNecessary reads the SDK key from the mediator context and applies
 * feature parameters, the player id, consent flags and a list of networks to disable, all before
 * calling initialize. When initialization completes, it notifies the delegate and stores the
 * country code. Ten seconds later it collects the mediated networks and reports them with the
 * elapsed time. Network names are turned into adapter class names through the MediationAdapter
 * enum. countryCode and networkDisableList are static, so all instances share them.
 */
package com.meldelix.sdk.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.meldelix.sdk.mobileads.applovinintegration.AppLovinBidFloorParameters;
import com.meldelix.sdk.mobileads.applovinintegration.AppLovinMediationParameters;
import com.meldelix.sdk.mobileads.applovinintegration.reservebid.AppLovinReservebidParameters;
import com.meldelix.sdk.mobileads.mediator.BaseMediator;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AppLovinMediator is an implementation of BaseMediator on which the network
 * initialization logic resides.
 */
public class AppLovinMediator extends BaseMediator {

    // Constants
    private static final String LOG_TAG = "AppLovinMediator";
    /**
     * Key of the SDK key inside the AppLovin entry of the mediator context JSON.
     */
    private static final String SDK_KEY = "sdk_key";
    private static final String MAX_MEDIATION_ADAPTERS_PACKAGE_NAME = "com.applovin.mediation.adapters";
    private static final String HYPRMX_ADAPTER_PACKAGE_NAME = "com.hyprmx.android";
    /**
     * Name of the SDK settings extra parameter that receives the comma-joined adapter class names
     * to disable.
     */
    private static final String MAX_NIK_EXTRA_PARAMETER_NAME = "x4R1e";
    private static final String MAX_NIK_EXTRA_PARAMETER_DELIMITER = ",";
    /**
     * Delay in ms between SDK initialization finishing and the query for mediated networks; the
     * same amount is later subtracted from the elapsed time.
     */
    private static final int MEDIATED_NETWORKS_DATA_REQUEST_TIMER = 10000;
    /**
     * Set in the initialize callback; null until the first initialization completes.
     */
    private static String countryCode;

    // Variables
    private String sdkKey;
    /**
     * Static, so it is shared by all instances; setNetworkDisableList clears and rebuilds it on
     * each call.
     */
    private static final Set<String> networkDisableList = new HashSet<String>();

    // sdkKey is used to initialize the AppLovin SDK and is read from the mediator context
    private void setSdkKey() {
        try {
            JSONObject eosContextObject = mediatorContext.getContextJSONObject();

            if (eosContextObject == null) {
                AdLog.e(LOG_TAG, "Empty AppLovin context json string");
                return;
            }

            String sdkKeyContextStr = eosContextObject.getString(MediatorType.APPLOVIN.toString());

            // Only parse for the key if it exists
            if (sdkKeyContextStr != null && !sdkKeyContextStr.equalsIgnoreCase("{}")) {
                JSONObject sdkKeyContext = new JSONObject(sdkKeyContextStr);
                sdkKey = sdkKeyContext.getString(SDK_KEY);
            }
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "AppLovin context json parsing error: " + e.getLocalizedMessage(), e);
            return;
        }
    }

    /**
     * Maps each network key to the adapter class that SDK settings use to identify it. All use the
     * MAX adapters package except HYPRMX, which passes its own package.
     */
    private enum MediationAdapter {
        APS(
                EOSNetworkInitNetworkKey.APS,
                "AmazonAdMarketplaceMediationAdapter"
        ),
        BIDMACHINE(
                EOSNetworkInitNetworkKey.BIDMACHINE,
                "BidMachineMediationAdapter"
        ),
        BIGO(
                EOSNetworkInitNetworkKey.BIGO,
                "BigoAdsMediationAdapter"
        ),
        BYTEDANCE(
                EOSNetworkInitNetworkKey.BYTEDANCE,
                "ByteDanceMediationAdapter"
        ),
        CHARTBOOST(
                EOSNetworkInitNetworkKey.CHARTBOOST,
                "ChartboostMediationAdapter"
        ),
        META (
                EOSNetworkInitNetworkKey.META,
                "FacebookMediationAdapter"
        ),
        FYBER(
                EOSNetworkInitNetworkKey.FYBER,
                "InneractiveMediationAdapter"),
        GAM(
                EOSNetworkInitNetworkKey.GAM,
                "GoogleAdManagerMediationAdapter"
        ),
        GOOGLE(
                EOSNetworkInitNetworkKey.GOOGLE,
                "GoogleMediationAdapter"
        ),
        HYPRMX(
                EOSNetworkInitNetworkKey.HYPRMX,
                "HyprMXMaxAdapter",
                HYPRMX_ADAPTER_PACKAGE_NAME
        ),
        INMOBI(
                EOSNetworkInitNetworkKey.INMOBI,
                "InMobiMediationAdapter"
        ),
        IRONSOURCE(
                EOSNetworkInitNetworkKey.IRONSOURCE,
                "IronSourceMediationAdapter"
        ),
        LINE(
                EOSNetworkInitNetworkKey.LINE,
                "LineMediationAdapter"
        ),
        LINKEDIN(
                EOSNetworkInitNetworkKey.LINKEDIN,
                "LinkedInDSPAdapter"
        ),
        MINTEGRAL (
                EOSNetworkInitNetworkKey.MINTEGRAL,
                "MintegralMediationAdapter"
        ),
        MOBILEFUSE (
                EOSNetworkInitNetworkKey.MOBILEFUSE,
                "MobileFuseMediationAdapter"
        ),
        MOLOCO (
                EOSNetworkInitNetworkKey.MOLOCO,
                "MolocoMediationAdapter"
        ),
        MYTARGET (
                EOSNetworkInitNetworkKey.MYTARGET,
                "MyTargetMediationAdapter"
        ),
        OGURY(
                EOSNetworkInitNetworkKey.OGURY,
                "OguryPresageMediationAdapter"
        ),
        PUBMATIC(
                EOSNetworkInitNetworkKey.PUBMATIC,
                "PubMaticMediationAdapter"
        ),
        SMAATO(
                EOSNetworkInitNetworkKey.SMAATO,
                "SmaatoMediationAdapter"
        ),
        UNITYADS(
                EOSNetworkInitNetworkKey.UNITYADS,
                "UnityAdsMediationAdapter"
        ),
        VERVE(
                EOSNetworkInitNetworkKey.VERVE,
                "VerveMediationAdapter"
        ),
        VUNGLE (
                EOSNetworkInitNetworkKey.VUNGLE,
                "VungleMediationAdapter"
        ),
        YANDEX(
                EOSNetworkInitNetworkKey.YANDEX,
                "YandexMediationAdapter"
        ),
        YSO(
                EOSNetworkInitNetworkKey.YSO,
                "YsoNetworkMediationAdapter"
        );

        private final EOSNetworkInitNetworkKey eosValue;
        private final String fullyQualifiedClassName;

        MediationAdapter(EOSNetworkInitNetworkKey eosValue, String adapterClassName) {
            this.eosValue = eosValue;
            // E.g. VUNGLE becomes "com.applovin.mediation.adapters.VungleMediationAdapter".
            this.fullyQualifiedClassName = String.format("%s.%s", MAX_MEDIATION_ADAPTERS_PACKAGE_NAME, adapterClassName);
        }

        MediationAdapter(EOSNetworkInitNetworkKey eosValue, String adapterClassName, String packageName) {
            this.eosValue = eosValue;
            this.fullyQualifiedClassName = String.format("%s.%s", packageName, adapterClassName);
        }

        public EOSNetworkInitNetworkKey eosValue() {
            return this.eosValue;
        }

        public String fullyQualifiedClassName() {
            return this.fullyQualifiedClassName;
        }

        /**
         * Compares the name against each key's network name ignoring case and returns the first
         * match in declaration order. Returns null when nothing matches, and callers skip that
         * case.
         */
        public static MediationAdapter findByEosValue(String networkName) {
            for (MediationAdapter adapter : MediationAdapter.values()) {
                if (adapter.eosValue.getNetworkName().equalsIgnoreCase(networkName)) {
                    return adapter;
                }
            }
            return null;
        }
    }

    /**
     * Runs on the main looper MEDIATED_NETWORKS_DATA_REQUEST_TIMER ms after initialization. It
     * builds the network summary string, trims it, then sends it to both the report service and
     * adsNetworkInfo.
     */
    private void getAndReportMediatedNetworksData(long initStartTimeInMs) {

        AdLog.d(LOG_TAG, "Requesting information on available mediated networks with a timer");

        final List<MaxMediatedNetworkInfo> mediatedNetworks = AppLovinSdk.getInstance(context).getAvailableMediatedNetworks();
        final StringBuilder mediatedNetworksResultString = getAvailableMediatedNetworksResultString(mediatedNetworks);

        // Drops the trailing ":" that follows each network, e.g. "...:status:2:" becomes
        // "...:status:2". The isEmpty check keeps the "no_available_mediated_networks" placeholder
        // whole, since it has no trailing colon.
        if (!mediatedNetworks.isEmpty() && mediatedNetworksResultString.length() > 0) {
            mediatedNetworksResultString.setLength(mediatedNetworksResultString.length() - 1);
        }
        AdLog.d(LOG_TAG, "mediatedNetworksResultString= " + mediatedNetworksResultString);
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("networksInfo", mediatedNetworksResultString.toString());

        // The start time was taken before initialize was called, so the 10 s delay before this
        // ran is subtracted from the elapsed time.
        final long timeTakenInMs = System.currentTimeMillis() - initStartTimeInMs - MEDIATED_NETWORKS_DATA_REQUEST_TIMER;
        // E.g. init started at 1000 ms and this runs at 13500 ms: 13500 - 1000 - 10000 = 2500 ms
        // reported.
        reportService.reportNetworksInitialized(dataMap, timeTakenInMs, MediatorType.APPLOVIN);
        // adsNetworkInfo is created in initializeSdkIfNecessary before initialize is called, so it
        // exists by the time this delayed call runs.
        adsNetworkInfo.initialize(dataMap, timeTakenInMs);
    }


    /**
     * Returns result string to be passed down to adsNetworkInfo
     *@return - StringBuilder object result:
     * if empty -> 'no_available_mediated_networks'
     * if not empty -> e.g. "bidmachine:adapter:1.2.3.1:sdk:1.2.3.2:status:2:amazon:adapter:1.2.3.1:sdk:1.2.3.2:status:2:"
     */
    private static StringBuilder getAvailableMediatedNetworksResultString(List<MaxMediatedNetworkInfo> mxMediatedNetworks) {

        // Each network appends six colon-separated fields and a closing colon, so the caller trims
        // the final ":".
        StringBuilder mediatedNetworkResultString = new StringBuilder();

        if (mxMediatedNetworks.isEmpty()) {
            return mediatedNetworkResultString.append("no_available_mediated_networks");
        }

        for (MaxMediatedNetworkInfo mxMediatedNetwork : mxMediatedNetworks) {
            // Transform network name to lower case with underscores
            // E.g. "Amazon Ad Marketplace" -> "amazon_ad_marketplace"
            String mediatedNetworkName = mxMediatedNetwork.getName().toLowerCase().replace(" ", "_");
            String mediatedNetworkAdapterVersion = mxMediatedNetwork.getAdapterVersion();
            String mediatedNetworkSDKVersion = mxMediatedNetwork.getSdkVersion();
            // The status is written as its numeric code through getCode().
            MaxMediatedNetworkInfo.InitializationStatus status = mxMediatedNetwork.getInitializationStatus();

            mediatedNetworkResultString.append(mediatedNetworkName)
                .append(":adapter:")
                .append(mediatedNetworkAdapterVersion)
                .append(":sdk:")
                .append(mediatedNetworkSDKVersion)
                .append(":status:")
                .append(status.getCode())
                .append(":");
        }

        return mediatedNetworkResultString;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    /**
     * Sets the SDK-wide consent flag; the GDPR consent methods and initialization all route
     * through here.
     */
    private void setHasUserConsent(boolean hasUserConsent) {
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent);

        AdLog.d(LOG_TAG, "setHasUserConsent: " + hasUserConsent);
    }

    /**
     * Clears the set first, so a null or empty list leaves nothing disabled. Names with no
     * matching adapter are dropped silently, and duplicate names collapse into one entry in the
     * set.
     */
    private static void setNetworkDisableList(final List<String> disableList) {
        networkDisableList.clear();

        if (disableList == null || disableList.isEmpty()) {
            return;
        }

        for (String mediatorString : disableList) {
            final MediationAdapter adapter = MediationAdapter.findByEosValue(mediatorString);

            if (adapter != null) {
                networkDisableList.add(adapter.fullyQualifiedClassName());
            }
        }
    }

        /**
         * Configure what networks to be disabled during the Applovin SDK Initialization.
         */
        private void setNetworkInitializationParameters() {
            setNetworkDisableList(
                    MeldelixAdsManager.INSTANCE.getNetworkDisableList()
            );

            // With nothing to disable, the extra parameter is never written and the settings are
            // left untouched.
            if (networkDisableList.size() == 0) {
                AdLog.d(LOG_TAG, "setNetworkInitializationParameters: No networks have been configured to be disabled");
                return;
            }

            AppLovinSdkSettings appLovinSdkSettings = AppLovinSdk.getInstance(context).getSettings();

            if (appLovinSdkSettings == null) {
                AdLog.d(LOG_TAG, "setNetworkInitializationParameters: AppLovinSdkSettings is null, skipping network disabling");
                return;
            }

            // E.g. a set of two class names A and B gives "A,B"; HashSet gives no fixed order.
            String networksToDisable = TextUtils.join(MAX_NIK_EXTRA_PARAMETER_DELIMITER, networkDisableList);
            appLovinSdkSettings.setExtraParameter(MAX_NIK_EXTRA_PARAMETER_NAME, networksToDisable);

            AdLog.d(LOG_TAG, "setNetworkInitializationParameters: Disabled the following Mediation Adapters -- " + networksToDisable);

        }

        /**
         * Hands the same SDK settings object to three setup helpers. It is called before
         * initialize in initializeSdkIfNecessary.
         */
        private void toggleAppLovinFeatures() {
            AppLovinSdkSettings appLovinSdkSettings = AppLovinSdk.getInstance(context).getSettings();

            AppLovinMediationParameters.setup(appLovinSdkSettings);

            // MAX Bid Floors
            AppLovinBidFloorParameters.setup(appLovinSdkSettings);

            // MAX Reservebid
            AppLovinReservebidParameters.setup(appLovinSdkSettings);
        }


    @Override
    public void resetGDPRConsent() {
        setHasUserConsent(false);
    }

    @Override
    public void setDoNotSell() {
        // Inverts the player's CCPA consent: consent true sends doNotSell false.
        boolean isDoNotSell = !PrivacyConsent.getInstance().isPlayerCCPAConsent();
        AppLovinPrivacySettings.setDoNotSell(isDoNotSell);

        AdLog.d(LOG_TAG, "setDoNotSell: " + isDoNotSell);
    }

    @Override
    public void setGDPRConsent() {
        setHasUserConsent(true);
    }

    @Override
    public void setGDPRConsent(Map<String, Boolean> consentStatus, boolean shouldEnable) {
        // A missing or null entry counts as no consent, because only Boolean.TRUE sets the flag to
        // true.
        Boolean tcf = consentStatus.get("applovin_max_mediation");
        setHasUserConsent(Boolean.TRUE.equals(tcf));
    }

    @Override
    public boolean showMediationDebugger() {
        AppLovinSdk.getInstance(context).showMediationDebugger();
        // Returns true after asking the SDK to show its debugger.
        return true;
    }

    @Override
    public void setPlayerIdentifier(String alternatePlayerId) {
        AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(context);

        // The identifier is stored on the SDK settings and is applied at initialization because
        // initializeSdkIfNecessary calls this before initialize.
        appLovinSdk.getSettings().setUserIdentifier(alternatePlayerId);
    }

    @Override
    public void initializeSdkIfNecessary() {
        // Start recording initialization time
        final long networkInitStartTimeInMs = System.currentTimeMillis();

        // Every step from here to initialize configures settings or privacy flags, so all of them
        // take effect before the SDK starts.
        setSdkKey();

        // Uses whatever sdkKey holds after setSdkKey, including an earlier value if parsing failed
        // this time.
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(sdkKey)
            .setMediationProvider("max")
            .build();

        // Set any feature flags
        toggleAppLovinFeatures();

        // Set Universal Identifier
        setPlayerIdentifier(MeldelixAdsManager.getInstance().getAlternatePlayerId());

        // The forced consent-false call happens only when the context asks for it, and the context
        // is then marked so it knows the call was made.
        if (mediatorContext != null && mediatorContext.shouldCallSetUserConsentFalse()) {
            setHasUserConsent(false);
            mediatorContext.setHasCalledSetUserConsentFalse(true);
        }

        setDoNotSell();

        setNetworkInitializationParameters();

        // A fresh AdsNetworkInfo for each initialization; the delayed report writes into it.
        adsNetworkInfo = new AdsNetworkInfo(MediatorType.APPLOVIN);

        AppLovinSdk.getInstance(context).initialize(initConfig, (AppLovinSdkConfiguration config) -> {
            // On completion the network report is scheduled for later rather than run now.
            AdLog.d(LOG_TAG, "AppLovin SDK Initialized.");

            // Get mediated networks data
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                getAndReportMediatedNetworksData(networkInitStartTimeInMs),
                    MEDIATED_NETWORKS_DATA_REQUEST_TIMER
                    );


            if (adsDelegate != null) {
                adsDelegate.mediatorSdkInitializationFinished(MediatorType.APPLOVIN.toString(),"Mediator initialized.", true);
            }

            // Stored after the delegate is notified, so a delegate that reads getCountryCode
            // inside its callback sees the previous value, which is null on the first
            // initialization.
            countryCode = config.getCountryCode();
        });
    }
}
