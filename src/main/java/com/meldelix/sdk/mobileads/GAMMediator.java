/*
 * Runs Google Mobile Ads as the mediator. initializeSdkIfNecessary first refreshes the static
 * disable list from MeldelixAdsManager, then starts MobileAds. Its completion callback reports
 * per-adapter metadata, builds AdsNetworkInfo, notifies adsDelegate and calls
 * MeldelixAdapterHelper. Adapter details come from reflection: each adapter class named in the
 * initialization status map is loaded and instantiated to read its versions. The disable list is
 * static, so all instances and GAMAdNetworkDisableSwitch see the list from the latest
 * initialization.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnAdInspectorClosedListener;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.mediation.Adapter;
import com.meldelix.sdk.mobileads.mediator.BaseMediator;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * GAM mediator utility to initialize Google Ads SDK and collect the current adapters in the project and their SDK version.
 */
public class GAMMediator extends BaseMediator {
    private static final String LOG_TAG = GAMMediator.class.getSimpleName();

    private static final String DOT_SEPERATOR = ".";
    private static final String GAM_MOBILE_ADS_CLASS_NAME = "com.google.android.gms.ads.MobileAds";
    private boolean adInspectorOpenSuccess;

    /**
     * Holds adapter simple class names such as "AppLovinMediationAdapter", not the configured
     * network names they came from, and is shared by all instances.
     */
    private static final List<String> networkDisableList = new ArrayList<>();

    public static List<String> getNetworkDisableList() {
        // Returns the live static list rather than a copy, so a caller's changes affect
        // isMediationAdapterDisabled.
        return networkDisableList;
    }

    private static void setNetworkDisableList(List<String> networkDisableList) {
        // Cleared first, so a null or empty input disables nothing instead of keeping the previous
        // entries.
        GAMMediator.networkDisableList.clear();
        if (null == networkDisableList || networkDisableList.isEmpty()) {
            return;
        }
        for (String networkName : networkDisableList) {
            // Names match case-insensitively and unknown ones are dropped: "AppLovin" stores
            // "AppLovinMediationAdapter", "foo" stores nothing, and a repeated name is stored
            // twice.
            MediationAdapter mediationAdapter = MediationAdapter.findByEosValue(networkName);
            if (null != mediationAdapter) {
                GAMMediator.networkDisableList.add(mediationAdapter.className());
            }
        }
    }

    public static boolean isMediationAdapterDisabled(String networkName) {
        // Exact, case-sensitive match against stored class names: after a configuration of
        // "applovin", "AppLovinMediationAdapter" returns true while "applovin" returns false.
        if (networkDisableList.contains(networkName)) {
            return true;
        }
        return false;
    }

    /**
     * Device must be flagged as a test device before an AdInspector can be opened.
     * This method should be called before showing AdInspector
     */
    @Override
    public boolean showMediationDebugger() {

        try {
            GAMAdUtils.markDeviceAsTestDeviceInGAM(context);

            // True once the inspector is asked to open from an Activity; an error reported by the
            // inspector (at once when this runs on the UI thread) sets it back to false.
            adInspectorOpenSuccess = context instanceof Activity;
            // When context is not an Activity, nothing is opened and the method returns false.
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(() -> {

                    // Because the listener runs when the inspector closes, its later updates to
                    // adInspectorOpenSuccess change the field but not a value this call has
                    // already returned.
                    MobileAds.openAdInspector(context, new OnAdInspectorClosedListener() {
                        @Override
                        public void onAdInspectorClosed(AdInspectorError error) {
                            // Error will be non-null if ad inspector closed due to an error.
                            if (error != null) {
                                adInspectorOpenSuccess = false;
                                AdLog.e(LOG_TAG, "Ad Inspector closed with error: " + error.getCode() +  "message: " + error.getMessage());
                            } else {
                                AdLog.d(LOG_TAG, "Ad Inspector closed successfully");
                                adInspectorOpenSuccess = true;
                            }
                        }
                    });
                });
            }
            return adInspectorOpenSuccess;
        } catch (final Exception exception) {
            AdLog.e(LOG_TAG, "GAM SDK failed to initialize. Reason:" + exception.getMessage(), exception);
            return false;
        }
    }

    /**
     * initializing Google Ads SDK.
     */
    @Override
    public void initializeSdkIfNecessary() {
        try {
            // Done before MobileAds.initialize so the disable list reflects the current
            // configuration by the time initialization starts.
            setNetworkDisableList(MeldelixAdsManager.INSTANCE.getNetworkDisableList());

            // Start time for the latency reported to reportService and AdsNetworkInfo:
            // milliseconds from here until the completion callback runs.
            final long initStart = System.currentTimeMillis();
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();

                    Map<String, Object> reportMap = new HashMap<>();

                    long latency = System.currentTimeMillis() - initStart;

                    reportMap.put("networksInfo", networksMetaData(statusMap));
                    reportService.reportNetworksInitialized(reportMap, latency, MediatorType.GAM);

                    // adsNetworkInfo is rebuilt from scratch on each completion, using the short
                    // network keys from parseGAMNetworks rather than the full class names sent in
                    // the report.
                    Map<String, String> adapterInfoMap = parseGAMNetworks(statusMap);
                    adsNetworkInfo = new AdsNetworkInfo(MediatorType.GAM);
                    adsNetworkInfo.initialize(adapterInfoMap, latency);

                    if (adsDelegate != null) {
                        adsDelegate.mediatorSdkInitializationFinished(MediatorType.GAM.toString(), "Mediator initialized.", true);
                    }

                    //disabling location sharing for Google and Applovin.
                    MeldelixAdapterHelper.disableGoogleApplovinLocationSharing();
                }

            });
        } catch (final Exception exception) {
            // Any exception from refreshing the list or starting initialization is logged and
            // swallowed, so callers get no error signal.
            AdLog.e(LOG_TAG, "GAM SDK failed to initialize. Reason:" + exception.getMessage(), exception);
        }
    }

    /**
     * @return map of sdk and its version
     */
    Map<String, String> parseGAMNetworks(final Map<String, AdapterStatus> initializationStatusBySDK) {
        // Keys are short network names, starting with "adx" for the Google Mobile Ads SDK version,
        // and each value has the form "sdkVersion = 1.2.3".
        Map<String, String> adapterInfo = new HashMap<>();

        // Getting google mobile ads sdk name.
        String gmaKey = "adx";
        String versionInfo = String.format("sdkVersion = %s", MobileAds.getVersion().toString());
        adapterInfo.put(gmaKey, versionInfo);

        if (null == initializationStatusBySDK) {
            return adapterInfo;
        }
        for (String adapterClassName: initializationStatusBySDK.keySet()) {
            // Skips empty keys and the Google Mobile Ads class itself, which the "adx" entry
            // already covers.
            if (TextUtils.isEmpty(adapterClassName) || adapterClassName.equals(GAM_MOBILE_ADS_CLASS_NAME)) {
                continue;
            }

            AdapterStatus status = initializationStatusBySDK.get(adapterClassName);

            try {
                VersionInfo sdkVersionInfo = getSDKVersion(getGAMClass(adapterClassName));
                versionInfo = String.format("sdkVersion = %s", getVersionInfoString(sdkVersionInfo));
                // The key is the second-to-last dot-separated segment, so
                // "com.example.net.FooAdapter" gives "net"; a name without dots adds nothing, and
                // adapters sharing that segment overwrite each other.
                String[] parts = adapterClassName.split("\\" + DOT_SEPERATOR);
                if (parts.length > 1) {
                    adapterInfo.put(parts[parts.length - 2], versionInfo);
                }
            } catch (ReflectiveOperationException | ClassCastException ex) {
                // A class that cannot be loaded, has no public no-argument constructor or is not
                // an Adapter is recorded under its full class name with "N/A".
                adapterInfo.put(adapterClassName, "N/A");
            }
        }
        return adapterInfo;
    }

    /**
     * @return A map containing all mediation adapters initialized by Google Mobile Ads SDK with latency and status.
     * A mediation adapter is network abstraction that allows the Google Mobile Ads SDK to load and show ad from any network that provides a mediation adapter.
     */
    private static Map<String, Map<String, String>> networksMetaData(Map<String, AdapterStatus> initializationStatusBySDK) {
        // TreeMap keeps entries sorted by full class name, and the map is seeded with the Google
        // Mobile Ads class holding only its sdkVersion.
        Map<String, Map<String,String>> networksMetaData = new TreeMap<>();
        networksMetaData.put(GAM_MOBILE_ADS_CLASS_NAME, new HashMap<String, String>(){{put("sdkVersion", MobileAds.getVersion().toString());}});
        for (String adapterClassName : initializationStatusBySDK.keySet()) {
            if (TextUtils.isEmpty(adapterClassName) || adapterClassName.equals(GAM_MOBILE_ADS_CLASS_NAME)) {
                continue;
            }
            AdapterStatus status = initializationStatusBySDK.get(adapterClassName);

            int latency = 0;
            AdapterStatus.State initializationState = AdapterStatus.State.NOT_READY;
            try {
                // Latency and state are read before any reflection, so the failure log below still
                // shows the adapter's real values.
                latency = status.getLatency();
                initializationState = status.getInitializationState();

                // getAdapterVersion and getSDKVersion each construct a new adapter instance, so
                // every listed adapter is instantiated twice here and once more in
                // parseGAMNetworks.
                Class adapterClass = getGAMClass(adapterClassName);
                VersionInfo adapterVersionInfo = getAdapterVersion(adapterClass);
                VersionInfo sdkVersionInfo = getSDKVersion(adapterClass);
                String adapterVersion = getVersionInfoString(adapterVersionInfo);
                String sdkVersion = getVersionInfoString(sdkVersionInfo);

                AdLog.i(LOG_TAG, String.format("Adapter name: %s, Descriptions: %s, Latency: %d, Adapter version: %s, SDK version:  %s",
                        adapterClassName, initializationState, latency, adapterVersion, sdkVersion));

                networksMetaData.put(adapterClassName, new HashMap<String, String>(){{put("sdkVersion", sdkVersion); put("adapterVersion", adapterVersion);}});
            } catch (ReflectiveOperationException | ClassCastException ex) {
                AdLog.i(LOG_TAG, String.format("Adapter name: %s, Descriptions: %s, Latency: %d", adapterClassName, initializationState, latency));
                AdLog.e(LOG_TAG, "getNetworksMetadata failed for " + adapterClassName + " with message: " + ex.getMessage());
            }
        }
        return networksMetaData;
    }


    private static Class getGAMClass(String adapterClass) throws ClassNotFoundException {
        // Loads and initializes the class by full name; a missing class throws
        // ClassNotFoundException, which callers treat as a failed adapter.
        return Class.forName(adapterClass);
    }

    private static String getVersionInfoString(VersionInfo versionInfo) {
        StringBuilder versionInfoStringBuilder = new StringBuilder();

        // Joins the three parts with dots, e.g. major 22, minor 3, micro 0 gives "22.3.0".
        versionInfoStringBuilder.append(versionInfo.getMajorVersion())
                .append(DOT_SEPERATOR)
                .append(versionInfo.getMinorVersion())
                .append(DOT_SEPERATOR)
                .append(versionInfo.getMicroVersion());
        return versionInfoStringBuilder.toString();
    }

    private static VersionInfo getAdapterVersion(Class adapterClassObject) throws ReflectiveOperationException, ClassCastException {
        // Needs a public no-argument constructor: its absence raises NoSuchMethodException and a
        // non-Adapter class raises ClassCastException, both passed to the caller.
        Adapter adapter = (Adapter) adapterClassObject.getConstructor().newInstance();
        return adapter.getVersionInfo();
    }

    private static VersionInfo getSDKVersion(Class adapterClassObject) throws ReflectiveOperationException, ClassCastException {
        Adapter adapter = (Adapter) adapterClassObject.getConstructor().newInstance();
        return adapter.getSDKVersionInfo();
    }

    /**
     * Maps network names from the disable configuration to the adapter simple class names stored
     * in networkDisableList.
     */
    private enum MediationAdapter {
        APPLOVIN("applovin", "AppLovinMediationAdapter"),
        CHARTBOOST("chartboost", "ChartboostMediationAdapter"),
        META("meta", "FacebookMediationAdapter"),
        FYBER("fyber", "FyberMediationAdapter"),
        INMOBI("inmobi", "InMobiMediationAdapter"),
        IRONSOURCE("ironsource", "IronSourceMediationAdapter"),
        MINTEGRAL("mintegral", "MintegralMediationAdapter"),
        UNITYADS("unityads", "UnityMediationAdapter"),
        VUNGLE("vungle", "VungleMediationAdapter");

        private final String eosValue;
        private final String className;

        MediationAdapter(String eosValue, String className) {
            this.eosValue  = eosValue;
            this.className = className;
        }

        public String className() {
            return className;
        }

        public String eosValue() {
            return eosValue;
        }

        public static MediationAdapter findByEosValue(final String eosValue) {
            for (MediationAdapter item: MediationAdapter.values()) {
                // equalsIgnoreCase(null) is false, so a null name, like an unknown one, returns
                // null and setNetworkDisableList skips it.
                if (item.eosValue.equalsIgnoreCase(eosValue)) {
                    return item;
                }
            }
            return null;
        }
    }
}
