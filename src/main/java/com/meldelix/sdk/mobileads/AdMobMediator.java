/*
 * Sets up Google Mobile Ads as a mediator and pushes privacy consent into the ad networks it
 * mediates. initializeSdkIfNecessary first logs TCF state, rebuilds the static network disable
 * list, writes the CCPA flag and configures Amazon APS, and only then calls MobileAds.initialize.
 * Its completion callback reads adapter versions through reflection, reports them, builds
 * AdsNetworkInfo and notifies the delegate. The GDPR methods send consent to Chartboost,
 * Mintegral, Moloco and Unity Ads through reflection. Each network update catches its own
 * exceptions, so a network SDK that is not bundled only logs a warning.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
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

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AdMobMediator extends BaseMediator {

  private static final String LOG_TAG = "AdMobMediator";
  private static final String DOT_SEPARATOR = ".";

  private static final String ADMOB_MOBILE_ADS_CLASS_NAME = "com.google.android.gms.ads.MobileAds";
  private static final String CHARTBOOST_CLASS_NAME = "com.chartboost.sdk.Chartboost";
  private static final String CHARTBOOST_PARTNER_NAME = "gvl_chartboost";
  private static final String CHARTBOOST_GDPR_CLASS_NAME = "com.chartboost.sdk.privacy.model.GDPR";
  private static final String CHARTBOOST_DATA_USER_CONSENT_CLASS_NAME = "com.chartboost.sdk.privacy.model.DataUseConsent";
  private static final String CHARTBOOST_GDPR_ENUM_CLASS_NAME = "com.chartboost.sdk.privacy.model.GDPR$GDPR_CONSENT";
  private static final String CHARTBOOST_GDPR_METHOD_NAME = "addDataUseConsent";
  private static final String CHARTBOOST_CLEAR_GDPR_CONSENT_METHOD_NAME = "clearDataUseConsent";
  private static final String CHARTBOOST_GDPR_ENUM_OPTED_IN = "BEHAVIORAL";
  private static final String CHARTBOOST_GDPR_ENUM_OPTED_OUT = "NON_BEHAVIORAL";
  private static final String MINTEGRAL_CONSTANS_CLASS_NAME = "com.mbridge.msdk.MBridgeConstans";
  private static final String MINTEGRAL_IS_SWITCH_ON_FIELD_NAME = "IS_SWITCH_ON";
  private static final String MINTEGRAL_IS_SWITCH_OFF_FIELD_NAME = "IS_SWITCH_OFF";
  private static final String MINTEGRAL_SDK_FACTORY_CLASS_NAME = "com.mbridge.msdk.out.MBridgeSDKFactory";
  private static final String MINTEGRAL_GET_SDK_METHOD_NAME = "getMBridgeSDK";
  private static final String MINTEGRAL_SET_CONSENT_STATUS_METHOD_NAME = "setConsentStatus";
  private static final String MINTEGRAL_PARTNER_NAME = "gvl_mintegral";
  private static final String MOLOCO_PRIVACY_CLASS_NAME = "com.moloco.sdk.publisher.privacy.MolocoPrivacy";
  private static final String MOLOCO_PRIVACY_SETTINGS_CLASS_NAME = "com.moloco.sdk.publisher.privacy.MolocoPrivacy$PrivacySettings";
  private static final String MOLOCO_SET_PRIVACY_METHOD_NAME = "setPrivacy";
  private static final String MOLOCO_PARTNER_NAME = "gvl_moloco";
  private static final String UNITYADS_GDPR_CLASS_NAME = "com.unity3d.ads.metadata.MetaData";
  private static final String UNITYADS_GDPR_METHOD_NAME = "set";
  private static final String UNITYADS_GDPR_COMMIT_METHOD_NAME = "commit";
  private static final String UNITYADS_GDPR_CONSTANT_STRING = "gdpr.consent";
  private static final String UNITYADS_PARTNER_NAME = "gvl_unity_ads";
  private static final String AMAZON_BID_ADAPTER_EXTRAS_CLASS = "com.google.ads.mediation.amazon.AmazonBidAdapterExtras";
  private static final String APS_INIT_CONFIG_CLASS = "com.amazon.aps.ads.model.ApsInitConfig";
  private static final String AMAZON_BID_ADAPTER_EXTRAS_INIT_CONFIG_FIELD = "apsInitConfig";
  private static final String APS_INIT_CONFIG_TESTING_MODE_FIELD = "isTestingMode";


  /**
   * Set by showMediationDebugger before the inspector opens, and set again by the inspector's
   * close listener.
   */
  private boolean adInspectorOpenSuccess;

  /**
   * Static, so every instance shares it. It holds simple adapter class names such as
   * "VungleMediationAdapter", and setNetworkDisableList rebuilds it on each initialization.
   */
  private static final List<String> networkDisableList = new ArrayList<>();

  /**
   * Initialize admob SDK
   */
  @Override
  public void initializeSdkIfNecessary() {
    try {
      // These steps run before MobileAds.initialize, so the disable list, the gad_rdp preference
      // and the APS config are already in place when the SDK starts.
      logIabTcfConsentState();
      setNetworkDisableList(MeldelixAdsManager.INSTANCE.getNetworkDisableList());
      enableRDP();
      // Taken before configureApsInitConfig, so elapsed covers APS setup plus SDK startup. If
      // initStart is 1000 and the callback runs at 3500, elapsed is 2500 ms.
      final long initStart = System.currentTimeMillis();
      configureApsInitConfig();
      MobileAds.initialize(context, new OnInitializationCompleteListener() {
        @Override
        public void onInitializationComplete(InitializationStatus initializationStatus) {
          // Keyed by adapter class name. The same map feeds both the report and the parsed network
          // versions.
          Map<String, AdapterStatus> networkInitialisationStatus = initializationStatus.getAdapterStatusMap();
          final long elapsed = System.currentTimeMillis() - initStart;

          Map<String, Object> networkInitializedParams = new HashMap<>();
          networkInitializedParams.put(
              "networksInfo",
              networksMetaData(networkInitialisationStatus)
          );

          // Reported before adsNetworkInfo is replaced, and before the delegate hears of
          // completion.
          reportService.reportNetworksInitialized(networkInitializedParams, elapsed, MediatorType.ADMOB);

          Map<String, String> networksListeningVersions = parseAdMobNetworks(networkInitialisationStatus);

          adsNetworkInfo = new AdsNetworkInfo(MediatorType.ADMOB);
          adsNetworkInfo.initialize(networksListeningVersions, elapsed);

          // The success flag passed here is always true, whatever states the individual adapters
          // report.
          if (null != adsDelegate) {
            adsDelegate.mediatorSdkInitializationFinished(MediatorType.ADMOB.toString(), "Mediator initialized.", true);
          }
          // Block Google Applovin location permission requests
          MeldelixAdapterHelper.disableGoogleApplovinLocationSharing();
        }
      });
    } catch (Exception e) {
      AdLog.e(LOG_TAG, "AdMob SDK failed to initialize. Reason: " + e.getMessage(), e);
    }
  }

  /**
   * This method is called during AdMobMediator initialization. It sets up ApsInitConfig in
   * AmazonBidLoadingAdapter, if the adapter is present.
   */
  private void configureApsInitConfig() {
    try {
      // If either class is absent, Class.forName throws and control jumps to the catch, so nothing
      // is set. Any other reflective failure lands there too and logs the same message.
      Class<?> amazonBidAdapterExtrasClass = Class.forName(AMAZON_BID_ADAPTER_EXTRAS_CLASS);
      Class<?> apsInitConfigClass = Class.forName(APS_INIT_CONFIG_CLASS);

      // Uses the default constructor of ApsInitConfig
      Object apsInitConfigObj = apsInitConfigClass.newInstance();

      // Testing mode is turned on only in development mode; in other builds the config keeps its
      // default.
      if (DevelopmentModeController.isEnabled()) {
        // Enabling testing mode in dev builds
        Field isTestingModeField = apsInitConfigClass.getField(APS_INIT_CONFIG_TESTING_MODE_FIELD);
        isTestingModeField.set(apsInitConfigObj, true);
      }

      // getField finds public fields only, including inherited ones.
      Field apsInitConfigField = amazonBidAdapterExtrasClass.getField(AMAZON_BID_ADAPTER_EXTRAS_INIT_CONFIG_FIELD);
      // This is public static field so can set null as first argument
      apsInitConfigField.set(null, apsInitConfigObj);
      AdLog.d(LOG_TAG, "ApsInitConfig set for AmazonBidLoadingAdapter");
    } catch (Exception e) {
      AdLog.d(LOG_TAG, "amazon-admob-adapter not present, skipping ApsInitConfig setup");
    }
  }

  /**
   * Methods to enable RDP(Restrict Data Processing) for given request
   */
  private void enableRDP() {
    // CCPA consent maps to 0 (no restriction) and no consent maps to 1 (restrict data processing).
    // For example, isPlayerCCPAConsent() false gives gad_rdp = 1.
    int value = PrivacyConsent.getInstance().isPlayerCCPAConsent() ? 0 : 1;

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // apply() updates the in-memory preferences at once, so the read on the next line already sees
    // the new value even before it reaches disk.
    sharedPreferences.edit().putInt("gad_rdp", value).apply();

    // The -1 default shows only if the key is missing.
    AdLog.d(LOG_TAG, "AdMob gad_rdp (CCPA) value in storage: " + sharedPreferences.getInt("gad_rdp", -1));
    AdLog.d(LOG_TAG, "AdMob enableRDP (CCPA): " + (value != 0));
  }

  private void logIabTcfConsentState() {
    // Only logs, and only in development mode; it never changes stored values.
    if (!DevelopmentModeController.isEnabled()) {
      return;
    }

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    // These are the standard IAB TCF keys in default shared preferences. "NOT SET" and -1 mark
    // keys that are absent.
    AdLog.d(LOG_TAG, "[GDPR IAB TCF] IABTCF_TCString: " + preferences.getString("IABTCF_TCString", "NOT SET"));
    AdLog.d(LOG_TAG, "[GDPR IAB TCF] IABTCF_gdprApplies: " + preferences.getInt("IABTCF_gdprApplies", -1));
    AdLog.d(LOG_TAG, "[GDPR IAB TCF] IABTCF_PurposeConsents: " + preferences.getString("IABTCF_PurposeConsents", "NOT SET"));
  }

  /**
   * Throws ClassNotFoundException when the adapter class is not on the classpath. Callers catch it
   * as a ReflectiveOperationException.
   */
  private static Class getAdMobClass(String className) throws ClassNotFoundException {
    return Class.forName(className);
  }

  /**
   * A TreeMap keeps the entries sorted by class name in the reported payload.
   */
  private static Map<String, Map<String, String>> networksMetaData(Map<String, AdapterStatus> networkInitialisationStatus) {
    Map<String, Map<String, String>> result = new TreeMap<>();

    // Double-brace initialization makes an anonymous HashMap subclass. AdMob's own entry carries
    // only sdkVersion.
    result.put(ADMOB_MOBILE_ADS_CLASS_NAME, new HashMap<String, String>() {{
      put("sdkVersion", MobileAds.getVersion().toString());
    }});

    for (String className : networkInitialisationStatus.keySet()) {
      // Skips blank keys and the MobileAds key, so the entry written above is not overwritten.
      if (TextUtils.isEmpty(className) || className.equals(ADMOB_MOBILE_ADS_CLASS_NAME)) {
        continue;
      }

      AdapterStatus adapterStatus = networkInitialisationStatus.get(className);
      // These defaults appear in the fallback log line if the reflective lookup fails.
      int latency = 0;
      AdapterStatus.State state = AdapterStatus.State.NOT_READY;
      try {
        latency = adapterStatus.getLatency();
        state = adapterStatus.getInitializationState();

        // Each adapter class is instantiated twice, once per version lookup. A missing class, a
        // class without a public no-argument constructor, or one that is not an Adapter all end in
        // the catch.
        Class clazz = getAdMobClass(className);
        VersionInfo adapterVersion = getAdapterVersion(clazz);
        VersionInfo sdkVersion = getSDKVersion(clazz);

        AdLog.i(LOG_TAG, String.format("Adapter name: %s, Descriptions: %s, Latency: %d, Adapter version: %s, SDK version:  %s", className, state, latency, getVersionInfoString(adapterVersion), getVersionInfoString(sdkVersion)));

        Map<String, String> networkInfo = new HashMap<String, String>() {{
          put("sdkVersion", getVersionInfoString(sdkVersion));
          put("adapterVersion", getVersionInfoString(adapterVersion));
        }};

        // A failed adapter gets no entry here, unlike parseAdMobNetworks, which stores "N/A".
        result.put(className, networkInfo);
      } catch (ReflectiveOperationException | ClassCastException e) {
        AdLog.i(LOG_TAG, String.format("Adapter name: %s, Descriptions: %s, Latency: %d", className, state, latency));
        AdLog.e(LOG_TAG, "getNetworksMetadata failed for " + className + " with message: " + e.getMessage());
      }
    }

    return result;
  }

  /**
   * Joins major, minor and micro with dots, so version 9, 2, 1 gives "9.2.1". It is used for both
   * adapter and SDK versions.
   */
  private static String getVersionInfoString(VersionInfo adapterVersion) {
    StringBuilder b = new StringBuilder();
    b.append(adapterVersion.getMajorVersion())
        .append(".")
        .append(adapterVersion.getMinorVersion())
        .append(".")
        .append(adapterVersion.getMicroVersion());

    return b.toString();
  }

  /**
   * Builds a fresh adapter instance through the public no-argument constructor. A class that is
   * not an Adapter fails the cast with ClassCastException.
   */
  private static VersionInfo getAdapterVersion(Class clazz) throws ReflectiveOperationException, ClassCastException {
    Constructor constructor = clazz.getConstructor();
    Adapter adapter = (Adapter) constructor.newInstance();
    return adapter.getVersionInfo();
  }

  private static VersionInfo getSDKVersion(Class clazz) throws ReflectiveOperationException, ClassCastException {
    Constructor constructor = clazz.getConstructor();
    Adapter adapter = (Adapter) constructor.newInstance();
    return adapter.getSDKVersionInfo();
  }

  /**
   * Returns display strings keyed by a short network name. "adx" always holds AdMob's own SDK
   * version, and a null map yields only that entry.
   */
  Map<String, String> parseAdMobNetworks(Map<String, AdapterStatus> networkInitialisationStatus) {
    Map<String, String> result = new HashMap<>();
    result.put("adx", String.format("sdkVersion = %s", MobileAds.getVersion().toString()));

    if (null != networkInitialisationStatus) {
      for (String className : networkInitialisationStatus.keySet()) {
        if (TextUtils.isEmpty(className) || className.equals(ADMOB_MOBILE_ADS_CLASS_NAME)) {
          continue;
        }

        AdapterStatus adapterStatus = networkInitialisationStatus.get(className);
        try {
          Class clazz = getAdMobClass(className);
          VersionInfo sdkVersion = getSDKVersion(clazz);

          String networkInfo = String.format("sdkVersion = %s", getVersionInfoString(sdkVersion));

          // The network name is the second-to-last package segment. For example,
          // "com.google.ads.mediation.applovin.AppLovinMediationAdapter" gives "applovin".
          String[] classNameComponents = className.split("\\.");
          // A class name with no dot splits into one part and stores nothing. Two adapters that
          // share the same segment overwrite each other.
          if (classNameComponents.length > 1) {
            String networkName = classNameComponents[classNameComponents.length - 2];
            result.put(networkName, networkInfo);
          }
        } catch (ReflectiveOperationException | ClassCastException e) {
          // On failure the full class name becomes the key, so the entry still shows which adapter
          // could not be read.
          result.put(className, "N/A");
        }
      }
    }
    return result;
  }

  /**
   * Show debugger screen of ad mob network
   */
  @Override
  public boolean showMediationDebugger() {
    try {
      // The device is marked as a test device before the inspector is opened.
      AdMobAdUtils.markDeviceAsTestDeviceInAdMob(context);
      // The flag tells whether the inspector was opened: true once it is asked to open from an
      // Activity, false when it reports an error (on the UI thread that is at once).
      adInspectorOpenSuccess = context instanceof Activity;
      // When context is not an Activity, nothing is scheduled and the method returns false.
      if (context instanceof Activity) ((Activity) context).runOnUiThread(() -> MobileAds.openAdInspector(context, new OnAdInspectorClosedListener() {
        @Override
        public void onAdInspectorClosed(AdInspectorError adInspectorError) {
          if (null != adInspectorError) {
            adInspectorOpenSuccess = false;
            AdLog.e(LOG_TAG, "Ad Inspector closed with error: " + adInspectorError.getCode() + "message: " + adInspectorError.getMessage());
          } else {
            AdLog.d(LOG_TAG, "Ad Inspector closed successfully");
            adInspectorOpenSuccess = true;
          }
        }
      }));
      // Returns whatever the flag holds right now. A listener call that comes later only changes
      // the field afterwards.
      return adInspectorOpenSuccess;
    } catch (Exception e) {
      AdLog.e(LOG_TAG, "AdMob SDK failed to initialize. Reason:" + e.getMessage(), e);
      return false;
    }
  }

  /**
   * Set GDPR consent for AdMob's supported networks
   */
  @Override
  public void setGDPRConsent() {
    // When GDPR does not apply, consent true goes to every network. Chartboost also receives
    // isSubjectToGDPR() false, so its consent is cleared rather than set.
    if (!MeldelixMediationSettingsManager.getInstance().isSubjectToGDPR()) {
      updateConsentForAdMobNetworks(context, true);
      return;
    }

    boolean consent = MeldelixMediationSettingsManager.getInstance().getGDPRValueFromPrivacyConsent();
    updateConsentForAdMobNetworks(context, consent);
  }

  /**
   * Set GDPR consent for AdMob's supported networks
   */
  @Override
  public void setGDPRConsent(Map<String, Boolean> consentStatusMap, boolean isSubjectToGdpr) {
    if (!isSubjectToGdpr) {
      updateConsentForAdMobNetworks(context, true);
      return;
    }

    // Map values must be non-null, because each one is unboxed into a boolean parameter. Unknown
    // partner names only produce a debug log.
    for (Map.Entry<String, Boolean> entry : consentStatusMap.entrySet()) {
      setGDPRConsentForAdMobNetworks(context, entry.getKey(), entry.getValue());
    }
  }

  /**
   * Reset GDPR consent for AdMob networks
   */
  @Override
  public void resetGDPRConsent() {
    // Every network gets false. Chartboost still checks isSubjectToGDPR(), so a user outside GDPR
    // has Chartboost consent cleared instead of set to NON_BEHAVIORAL.
    updateConsentForAdMobNetworks(context, false);
  }

  /**
   * Update consent for AdMob networks
   */
  private void updateConsentForAdMobNetworks(Context context, boolean consent) {
    // The four calls run in order and each catches its own failures. A missing SDK therefore does
    // not stop the networks after it.
    updateChartboostGDPRConsent(context, consent, MeldelixMediationSettingsManager.getInstance().isSubjectToGDPR());
    updateMintegralGDPRConsent(context, consent);
    updateMolocoGDPRConsent(consent);
    updateUnityAdsGDPRConsent(context, consent);
  }

  /**
   * Update GDPR consent for individual AdMob networks
   *
   * @param context     context should be non null
   */
  private void setGDPRConsentForAdMobNetworks(Context context, String partnerName, boolean consent) {
    AdLog.d(LOG_TAG, "setGDPRConsentForAdMobNetworks, partnerName: " + partnerName);
    // Switching on a null String throws NullPointerException, so partner keys must be non-null.
    // Names outside the four constants fall through and do nothing.
    switch (partnerName) {
      case CHARTBOOST_PARTNER_NAME:
        // Passes true for subject-to-GDPR, because this per-partner path is reached only when GDPR
        // applies.
        updateChartboostGDPRConsent(context, consent, true);
        break;
      case MOLOCO_PARTNER_NAME:
        updateMolocoGDPRConsent(consent);
        break;
      case UNITYADS_PARTNER_NAME:
        updateUnityAdsGDPRConsent(context, consent);
        break;
      case MINTEGRAL_PARTNER_NAME:
        updateMintegralGDPRConsent(context, consent);
        break;
    }
  }

  /**
   * Set GDPR Consent in Chartboost SDK specific for the AdMob mediation
   *
   * @param context   should not be null
   */
  private void updateChartboostGDPRConsent(Context context, boolean consent, boolean isUserSubjectToGDPR) {
    try {
      Class chartboostClass = Class.forName(CHARTBOOST_CLASS_NAME);
      Class GDPRClass = Class.forName(CHARTBOOST_GDPR_CLASS_NAME);
      Class DataUseConsentClass = Class.forName(CHARTBOOST_DATA_USER_CONSENT_CLASS_NAME);
      Class GDPREnumClass = Class.forName(CHARTBOOST_GDPR_ENUM_CLASS_NAME);
      // Both methods are resolved before branching, so if either is missing the whole update
      // fails, even for the branch that would not use it.
      Method GDPRMethod = chartboostClass.getDeclaredMethod(CHARTBOOST_GDPR_METHOD_NAME, Context.class, DataUseConsentClass);
      Method GDPRClearConsentMethod = chartboostClass.getDeclaredMethod(CHARTBOOST_CLEAR_GDPR_CONSENT_METHOD_NAME, Context.class, String.class);

      // true selects BEHAVIORAL and false selects NON_BEHAVIORAL. The enum constant is then read
      // as a static field of the enum class.
      String optedState = consent ? CHARTBOOST_GDPR_ENUM_OPTED_IN : CHARTBOOST_GDPR_ENUM_OPTED_OUT;
      Constructor GDPRObject = GDPRClass.getConstructor(GDPREnumClass);

      if (isUserSubjectToGDPR) {
        // The null receiver marks a static call. The GDPR object wraps the chosen enum constant.
        GDPRMethod.invoke(null, context, GDPRObject.newInstance(GDPREnumClass.getDeclaredField(optedState).get(null)));
        AdLog.i(LOG_TAG, "Setting Chartboost GDPR consent to: " + optedState);
      } else {
        GDPRClearConsentMethod.invoke(null, context, "gdpr");
        AdLog.i(LOG_TAG, "Clearing Chartboost GDPR consent: user not subject to GDPR");
      }
    } catch (Exception e) {
      AdLog.w(LOG_TAG, "Failed to update Chartboost GDPR consent: " + e.getMessage());
    }
  }

  /**
   * Set GDPR Consent in Mintegral SDK specific for the AdMob mediation
   */
  private void updateMintegralGDPRConsent(Context context, boolean consent) {
    try {
      Class mBridgeConstansClass = Class.forName(MINTEGRAL_CONSTANS_CLASS_NAME);
      // The consent flag chooses which static int constant to read. Its int value is passed to
      // setConsentStatus below.
      String switchField = consent ? MINTEGRAL_IS_SWITCH_ON_FIELD_NAME : MINTEGRAL_IS_SWITCH_OFF_FIELD_NAME;
      Field consentNumber = mBridgeConstansClass.getDeclaredField(switchField);

      Class mintegralSDKFactoryClass = Class.forName(MINTEGRAL_SDK_FACTORY_CLASS_NAME);
      Method getSDKMethod = mintegralSDKFactoryClass.getDeclaredMethod(MINTEGRAL_GET_SDK_METHOD_NAME);
      // A static factory call with a null receiver returns the SDK instance. setConsentStatus is
      // then looked up as a public method on that instance's runtime class.
      Object sdkInstace = getSDKMethod.invoke(null);
      Method setConsentStatusMethod = sdkInstace.getClass().getMethod(MINTEGRAL_SET_CONSENT_STATUS_METHOD_NAME, Context.class, int.class);
      setConsentStatusMethod.invoke(sdkInstace, context, consentNumber.getInt(null));
      AdLog.i(LOG_TAG, "Setting Mintegral GDPR consent to: " + consent);
    } catch (Exception e) {
      AdLog.w(LOG_TAG, "Failed to update Mintegral GDPR consent: " + e.getMessage());
    }
  }

  /**
   * Set GDPR Consent in Moloco SDK specific for the AdMob mediation
   */
  private void updateMolocoGDPRConsent(boolean consent) {
    try {
      boolean isAgeRestricted = false; // By default assume age of the user is not known
      // Uses the same CCPA source as enableRDP, so gad_rdp 1 matches isDoNotSell true.
      boolean isDoNotSell = !PrivacyConsent.getInstance().isPlayerCCPAConsent();

      Class molocoPrivacyclass = Class.forName(MOLOCO_PRIVACY_CLASS_NAME);
      Class molocoPrivacySettingsClazz = Class.forName(MOLOCO_PRIVACY_SETTINGS_CLASS_NAME);
      // The constructor takes three boxed Booleans in the order consent, age-restricted,
      // do-not-sell. The primitives are autoboxed by newInstance.
      Constructor settingsConstructor = molocoPrivacySettingsClazz.getConstructor(Boolean.class, Boolean.class, Boolean.class);
      Object object = settingsConstructor.newInstance(consent, isAgeRestricted, isDoNotSell);
      Method setPrivacyMethod = molocoPrivacyclass.getMethod(MOLOCO_SET_PRIVACY_METHOD_NAME, molocoPrivacySettingsClazz);
      setPrivacyMethod.invoke(null, object);
      AdLog.i(LOG_TAG, "Setting Moloco GDPR consent to: " + consent + ", isAgeRestricted: " + isAgeRestricted + ", isDoNotSell: " + isDoNotSell);
    } catch (Exception e) {
      AdLog.w(LOG_TAG, "Failed to update Moloco GDPR consent: " + e.getMessage());
    }
  }

  /**
   * Set GDPR Consent in UnityAds SDK specific for the AdMob mediation
   */
  private void updateUnityAdsGDPRConsent(Context context, boolean consent) {
    try {

      Class GDPRClass = Class.forName(UNITYADS_GDPR_CLASS_NAME);
      Constructor GDPRObject = GDPRClass.getConstructor(Context.class);
      // A new MetaData object is made on each call. set and commit are both called on this same
      // object, with commit last.
      Object object = GDPRObject.newInstance(context);

      // getDeclaredMethod looks only at methods declared by the object's own runtime class, not
      // inherited ones.
      Method GDPRMethod = object.getClass().getDeclaredMethod(UNITYADS_GDPR_METHOD_NAME, String.class, Object.class);
      GDPRMethod.invoke(object, UNITYADS_GDPR_CONSTANT_STRING, consent);
      // Logged before commit runs, so this message appears even if commit then throws.
      AdLog.i(LOG_TAG, "Setting UnityAds GDPR consent to: " + consent);

      Method commitMethod = object.getClass().getDeclaredMethod(UNITYADS_GDPR_COMMIT_METHOD_NAME);
      commitMethod.invoke(object);
    } catch (Exception e) {
      AdLog.w(LOG_TAG, "Failed to update UnityAds GDPR consent: " + e.getMessage());
    }
  }

  /**
   * Fills the network disable list with the AdMob adapter class names matching the given
   * server control network names.
   */
  private static void setNetworkDisableList(List<String> disableNetworkServerControlValue) {
    // Cleared first, so each call replaces the previous contents. Null or empty input leaves the
    // list empty.
    networkDisableList.clear();
    if (null == disableNetworkServerControlValue || disableNetworkServerControlValue.isEmpty()) {
      // If server control doesn't disable any network, then return with empty list
      return;
    }

    for (String serverControlNetworkName : disableNetworkServerControlValue) {
      // Matching ignores case and unknown names are skipped. A name repeated in the input is added
      // twice.
      MediationAdapter networkAdapter = MediationAdapter.findByEosValue(serverControlNetworkName);
      if (null != networkAdapter) {
        networkDisableList.add(networkAdapter.className());
      }
    }
  }

  public static List<String> getNetworkDisableList() {
    // Returns the live static list rather than a copy, so callers see later rebuilds.
    return networkDisableList;
  }

  public static boolean isMediationAdapterDisabled(String className) {
    // The comparison is exact and case-sensitive against simple class names, so a fully qualified
    // name never matches.
    return networkDisableList.contains(className);
  }

  /**
   * Maps server-control network names (eosValue) to the simple class names of AdMob mediation
   * adapters.
   */
  private enum MediationAdapter {
    AMAZON("aps", "AmazonBidLoadingAdapter"),
    APPLOVIN("applovin", "AppLovinMediationAdapter"),
    CHARTBOOST("chartboost", "ChartboostMediationAdapter"),
    META("meta", "FacebookMediationAdapter"),
    FYBER("fyber", "FyberMediationAdapter"),
    INMOBI("inmobi", "InMobiMediationAdapter"),
    IRONSOURCE("ironsource", "IronSourceMediationAdapter"),
    MINTEGRAL("mintegral", "MintegralMediationAdapter"),
    MOLOCO("moloco", "MolocoMediationAdapter"),
    /**
     * The server value for this entry is "bytedance", not the constant's name.
     */
    PANGLE("bytedance", "PangleMediationAdapter"),
    PUBMATIC("pubmatic", "PubMaticMediationAdapter"),
    UNITYADS("unityads", "UnityMediationAdapter"),
    VUNGLE("vungle", "VungleMediationAdapter");

    private final String eosValue;
    private final String className;

    MediationAdapter(String eosValue, String className) {
      this.eosValue = eosValue;
      this.className = className;
    }

    /**
     * Scans in declaration order and returns the first case-insensitive match. For example,
     * "AppLovin" gives APPLOVIN. An unknown or null name returns null, since
     * equalsIgnoreCase(null) is false.
     */
    public static MediationAdapter findByEosValue(String eosValue) {
      for (MediationAdapter adapter : MediationAdapter.values()) {
        if (adapter.eosValue.equalsIgnoreCase(eosValue)) {
          return adapter;
        }
      }
      return null;
    }

    public String className() {
      return className;
    }

    public String eosValue() {
      return eosValue;
    }
  }
}
