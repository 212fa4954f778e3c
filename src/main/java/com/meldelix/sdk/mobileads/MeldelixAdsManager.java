/*
 * Holds the process-wide ad SDK entry point: one instance whose static methods start the SDK,
 * create ad objects and expose settings that other code reads. Startup runs in stages. The static
 * start validates input and marks the instance as initializing, then initialize builds the ad
 * factory and submits a background task that stores advertiser info and opens a user session. A
 * successful session starts an assignment fetch with this instance as listener, and
 * onFetchAssignmentsComplete applies the results before the instance start() finishes setup and
 * sets the started flag. Most creation methods need that flag, while targeting-parameter methods
 * only need the factory, which exists from initialize onward.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.adquality.AdQualityAdapter;
import com.meldelix.sdk.mobileads.adquality.AdQualityAdapterFactory;
import com.meldelix.sdk.mobileads.adquality.AdQualityConstants;
import com.meldelix.sdk.mobileads.adquality.AdQualityInitErrorCode;
import com.meldelix.sdk.mobileads.auth.AbstractAuthCallback;
import com.meldelix.sdk.mobileads.auth.AuthManager;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.auth.UserAuthProvider;
import com.meldelix.sdk.mobileads.auth.UserSession;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.MediatorContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.eos.AssignmentsProvider;
import com.meldelix.sdk.mobileads.eos.AssignmentsProviderParameters;
import com.meldelix.sdk.mobileads.eos.DefaultAssignmentsProvider;
import com.meldelix.sdk.mobileads.eos.EOSAssignment;
import com.meldelix.sdk.mobileads.eos.FetchAssignmentsListener;
import com.meldelix.sdk.mobileads.eos.InitializationConfigurationAssignmentsProvider;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.googleplayservices.GooglePlayServicesProxy;
import com.meldelix.sdk.mobileads.mediator.Mediator;
import com.meldelix.sdk.mobileads.mediator.MediatorFactory;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.prebid.PrebidConfiguration;
import com.meldelix.sdk.mobileads.prebid.PrebidRegistry;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ClientParameters;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FetchAssignmentsListener so the assignments provider started in initializeAuthSession
 * calls back into onFetchAssignmentsComplete, which drives the last startup stage.
 */
public final class MeldelixAdsManager implements FetchAssignmentsListener {
    /**
     * Preference key under which the background task in initializeAuthSession stores the
     * advertising id; reportInitializedDetails and the session success callback read it back.
     */
    public static final String ADVERTISER_ID = "advertiserId";
    private static final String CLIENT_MEDIATOR_KEY = "client.mediator";
    /**
     * Sentinel stored when no advertiser info map is available; getNullablePreference turns it
     * back into null, and the session callback treats it as "no advertising id".
     */
    private static final String DEFAULT_ADVERTISER_ID_VALUE = "00000000-0000-0000-0000-000000000000";
    /**
     * Starting value for mDapReportingAppearedDurationMs and the fallback string handed to
     * getVariable in updateDapReporting.
     */
    private static final long DEFAULT_DAP_APPEARED_DURATION_MS = 1000;
    /**
     * Sentinel for the limited-ad-tracking preference; getNullablePreference maps a stored
     * "not-set" to null when reporting.
     */
    private static final String DEFAULT_LAT_VALUE = "not-set";
    /**
     * Global targeting key that updateReservebidFrequencyCaps adds when frequency caps are enabled
     * and non-empty, and removes otherwise.
     */
    static final String DEMAND_SESSION_FREQUENCY_TRACKING_KEY = "demand.sessionFrequencyTracking";
    private static final String GAM_AD_SERVICE_CLASS_NAME = "com.meldelix.sdk.mobileads.gamintegration.GAMService";
    private static final String GAM_AD_SERVICE_KEY = "gam";
    private static final String ADMOB_AD_SERVICE_CLASS_NAME = "com.meldelix.sdk.mobileads.admobintegration.AdMobService";
    private static final String ADMOB_AD_SERVICE_KEY = "admob";
    public static final String LIMITED_AD_TRACKING_ENABLED = "limitedAdTrackingEnabled";
    private static final String LOG_TAG = MeldelixAdsManager.class.getSimpleName();
    /**
     * Static, so the adapter outlives any single start; it stays null until initializeAdQualitySDK
     * runs, which only happens from start() when the ad quality flag is set.
     */
    private static AdQualityAdapter mAdQualityAdapter;
    /**
     * Written by initialize and then dereferenced without null checks in initialize, the session
     * callback and start(), so start must receive a non-null context with a user context.
     */
    private static ZadeContext mZadeContext;
    /**
     * The only instance; the private constructor keeps every static method working on this object.
     */
    final static MeldelixAdsManager INSTANCE = new MeldelixAdsManager();
    /**
     * Experiment names sent to the assignments provider in the session success callback.
     * onFetchAssignmentsComplete looks up several of them by name and also passes the whole result
     * map on to the prebid configuration.
     */
    private final static String[] EOS_EXPERIMENTS = {
        "zade_amazon",
        "zade_mediator",
        "zade_network_init",
        "zade_banner",
        "zade_config",
        "zade_expiredads_retry",
        "zade_ilrd_onloaded",
        "zade_mediation_parameters",
        "zade_bidfloor_parameters",
        "zade_crash_reporting",
        "zade_postbid_configuration",
        "zade_rad",
        "zade_pal_rwd",
        "zade_pal_i12",
        "zade_zig",
        "zade_dap_reporting",
        "zade_hva"
    };
    /**
     * Read by setUpMediatorContextFromZadeContext during initialize, so setDefaultMediator only
     * affects a start that has not yet reached initialize.
     */
    public static MediatorType DEFAULT_MEDIATOR = MediatorType.APPLOVIN;
    /**
     * Set only from the ISAdQuality block of the network init assignment; start() reads it to
     * choose between initializing the adapter and reporting that ad quality was disabled.
     */
    private static boolean isISAdQualityEnabled = false;
    private static boolean memoryThresholdEnabled = false;
    private static long memoryThreshold = 0;
    public static boolean memoryFeatureEnabled = false;
    public static boolean gamTrackingEnabled = false;
    /**
     * Shared mediator settings, filled in three steps: the default mediator, then the zade context
     * values during initialize, then overrides from the fetched assignments before start() uses
     * it.
     */
    private static MediatorContext mMediatorContext = new MediatorContext();
    /**
     * Computed in the session success callback from the stored advertising id, before
     * getZadeEOSAttributes reads it for the assignment request.
     */
    private static boolean isIfaAvailable = false;
    private static boolean extendedCallbacksEnabled = false;
    private static boolean meldelixInGameEnabled = false;
    /**
     * Also handed to MeldelixAdsTracker by setTrackCallback; makeTrackCall does nothing while this
     * is null.
     */
    static AdsTrackDelegate mTrackCallback = null;

    /**
     * Cached result of getEosExperimentsAndVariants; it stays null until reportInitializedDetails
     * runs during start().
     */
    private String eosAssignments;
    private AdsDelegate mAdsDelegate;
    /**
     * Created once by initialize, either as the default provider or one built from the
     * initialization config; later starts reuse it.
     */
    private AssignmentsProvider mAssignmentsProvider;
    private AuthManager mAuthManager;
    private boolean mBannerAdaptiveRotateEnabled;
    private boolean mBannerForcePauseFullscreen;
    private boolean mBannerHiddenLoadEnabled;
    private boolean mBannerSideLoadEnabled;
    private ClientParameters mClientParameters;
    private Context mContext;
    private boolean mEagerReloadExpiredAdsEnabled;
    private AdFactory mFactory;
    private HighValueAdConfig mHighValueAdConfig;
    private boolean mMaxSuperBannerEnabled;
    private Map<String, String> mMediationParameters;
    private boolean mMediationParametersEnabled;
    private Mediator mMediator;
    public ClientConfigOptions mOptions;
    /**
     * Set only at the end of start(), after all reporting; assertStarted and wasStarted read it,
     * so creation calls made during the fetch throw.
     */
    private AtomicBoolean mStarted = new AtomicBoolean(false);
    /**
     * True from the static start until start() completes, so a second static start call made while
     * the fetch is still running returns early.
     */
    private AtomicBoolean mInitializing = new AtomicBoolean(false);
    /**
     * Kept here so that a factory built later gets the override through createDefaultAdFactory;
     * setAdEngineUrlOverride also forwards it to a factory that already exists.
     */
    private String mAdEngineUrlOverride = "";

    /**
     * Replaced as a whole by setUpNetworksToDisable, never edited in place. It starts empty and is
     * passed to the prebid configuration after the assignments are applied.
     */
    private List<String> networkDisableList = new ArrayList<>();

    /**
     * Defaults to true until a zade_config assignment arrives; then parseBoolean sets it to false
     * unless the variable is the text "true".
     */
    private boolean mUseBlockingUiThread = true;
    private boolean mZadeIlrdOnLoadedEnabled;
    private boolean mDapReportingForceReport = false;
    /**
     * Milliseconds; kept at the previous value when updateDapReporting cannot parse the assigned
     * number.
     */
    private long mDapReportingAppearedDurationMs = DEFAULT_DAP_APPEARED_DURATION_MS;

    private MeldelixAdsManager() { }

    /**
     * Needs only the factory, so it works from initialize onward, before the started flag is set;
     * initialize relies on this to add its own parameters.
     */
    public static void addGlobalTargetingParameter(String key, AdTargetingValue value) {
        AdLog.d(LOG_TAG, "addGlobalTargetingParameter called with key: " + key + "and value: " + value);
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.addGlobalContextParameter(key, value);
    }

    /**
     * Checks the factory rather than the started flag: the factory exists during the initializing
     * stage, when mStarted is still false.
     */
    private void assertFactoryNotNull() {
        if (mFactory == null) {
            throw new IllegalStateException("MeldelixAdsManager has not been started");
        }
    }

    /**
     * Reads the flag through INSTANCE, which is this same object, since the constructor is
     * private.
     */
    private void assertStarted() {
        if (!INSTANCE.mStarted.get()) {
            throw new IllegalStateException("MeldelixAdsManager has not been started");
        }
    }

    /**
     * Requires a started manager and a non-null credit; the activity and listener go to the
     * factory unchecked.
     */
    public static void completeActivity(Activity activityContext, IncentivizedCredit incentivizedCredit, CompleteActivityListener listener) {
        INSTANCE.assertStarted();
        if (incentivizedCredit == null) {
            throw new NullPointerException("credit == null");
        }

        INSTANCE.mFactory.completeActivity(activityContext, incentivizedCredit, listener);
    }

    /**
     * Builds an ad service by reflection through a constructor that takes an AdConfiguration. It
     * returns null when the constructed object is not an AdService, and setupAdServices treats
     * null as "integration not present".
     */
    private static AdService createAdService(String className, AdConfiguration configuration) {
        AdService adService = null;
        Class<?> classCat = ReflectionClass.load(className);
        ReflectionConstructor constructor = new ReflectionConstructor(classCat, AdConfiguration.class);
        Object object = constructor.invoke(configuration);
        if (object instanceof AdService) {
            adService = (AdService) object;
        }
        return adService;
    }

    /**
     * The GAM and AdMob services (each installs its tracker). The options argument does not change
     * the map.
     */
    private static Map<String, String> createAdServiceClassNameByKeyMap(ClientConfigOptions clientConfigOptions) {
        // Keys become the keys of the ad services map passed to the factory; each value is a class
        // name loaded by createAdService.
        Map<String, String> adServiceClassNameByKeyMap = new HashMap<>();
        adServiceClassNameByKeyMap.put(GAM_AD_SERVICE_KEY, GAM_AD_SERVICE_CLASS_NAME);
        adServiceClassNameByKeyMap.put(ADMOB_AD_SERVICE_KEY, ADMOB_AD_SERVICE_CLASS_NAME);

        return adServiceClassNameByKeyMap;
    }

    /**
     * Checks the started flag first, so a call before startup throws IllegalStateException even
     * when the arguments are null; width and height are passed on unchecked.
     */
    public static BannerView createBannerView(Activity activityContext, String slotName, int width, int height) {
        INSTANCE.assertStarted();
        AdLog.d(LOG_TAG, String.format("createBannerView called with activityContext: %s, slotName %s, maxAdSize (%d, %d)", activityContext, slotName, width, height));
        if (activityContext == null) {
            throw new NullPointerException("activityContext == null");
        }

        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        return INSTANCE.mFactory.createBannerView(activityContext, slotName, width, height);
    }

    /**
     * Same checks as createBannerView, plus a surface name that must be neither null nor empty; an
     * empty name also throws NullPointerException.
     */
    public static DAPView createDAPView(Activity activityContext, String slotName, String surfaceName, int width, int height) {
        INSTANCE.assertStarted();
        if (activityContext == null) {
            throw new NullPointerException("activityContext == null");
        }

        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        // TextUtils.isEmpty covers both null and "", so both fail with the same exception.
        if (TextUtils.isEmpty(surfaceName)) {
            throw new NullPointerException("surfaceName == null or surfaceName is empty");
        }

        return INSTANCE.mFactory.createDAPView(activityContext, slotName, surfaceName, width, height);
    }

    /**
     * Wires the core services around one HandlerThread shared by the configuration, local storage,
     * report service and factory. It refuses to run once the manager is started, so a running
     * factory is never replaced this way.
     */
    private static AdFactory createDefaultAdFactory(String appId, int clientId, AuthProvider authProvider, AdTargetingParameters initialTargetingParameters, ClientConfigOptions clientConfigOptions, JSONObject initializationConfig) {
        MeldelixAdsManager manager = INSTANCE;
        if (manager.mStarted.get()) {
            throw new IllegalStateException("MeldelixAdsManager has already been started - cannot created default factory");
        }
        //Core classes
        HandlerThread handlerThread = new HandlerThread("AdsPeriodicTasks");
        // A supplied initialization config selects the configuration built from it; otherwise
        // defaults are used, matching the assignments provider choice in initialize.
        AdConfiguration configuration;
        if (initializationConfig == null) {
            configuration = new DefaultAdConfiguration(handlerThread);
        } else {
            configuration = new InitializationConfigurationAdConfiguration(handlerThread, initializationConfig);
        }

        // The remote service receives the URL override stored before startup, so
        // setAdEngineUrlOverride must come before start to affect the first factory.
        DefaultAdLocalStorage localStorage = new DefaultAdLocalStorage(configuration, handlerThread);
        AdRemoteService remoteService = new DefaultCacheableAdRemoteService(authProvider, configuration, clientId, initialTargetingParameters, manager.mAdEngineUrlOverride);

        DefaultAdReportService reportService = new DefaultAdReportService(remoteService, localStorage, configuration, handlerThread);
        DefaultIncentivizedCreditQueue incentivizedCreditQueue = new DefaultIncentivizedCreditQueue(reportService, configuration);
        DefaultAdStandInLoadService standInLoadService = new DefaultAdStandInLoadService(configuration);

        // The remote service and report service depend on each other, so the links are set through
        // setters after both exist; the configuration gets both so later code can find the report
        // service through it.
        remoteService.setReportService(reportService);
        configuration.setRemoteService(remoteService);
        configuration.setReportService(reportService);

        DefaultAdFactory.DefaultAdFactoryParameters parameters = new DefaultAdFactory.DefaultAdFactoryParameters();
        parameters.mConfiguration = configuration;
        parameters.mLocalStorage = localStorage;
        parameters.mRemoteService = remoteService;
        parameters.mIncentivizedCreditQueue = incentivizedCreditQueue;
        parameters.mReportService = reportService;
        // setupAdServices runs its reflection lookups here, so missing integrations only log a
        // warning and are left out of the map.
        parameters.mAdServices = setupAdServices(configuration, clientConfigOptions);
        parameters.mStandInLoadService = standInLoadService;
        parameters.mHandlerThread = handlerThread;

        // A null options argument becomes a default ClientConfigOptions for the factory, but
        // mOptions keeps the null; start() checks mOptions for null on its own.
        if (clientConfigOptions != null) {
            parameters.mClientConfigOptions = clientConfigOptions;
        } else {
            parameters.mClientConfigOptions = new ClientConfigOptions();
        }
        parameters.mAppId = appId;
        parameters.mClientId = clientId;

        return new DefaultAdFactory(parameters);
    }

    /**
     * The slot name is checked for null only after the started check; the activity may be null
     * here, unlike createBannerView.
     */
    public static InterstitialAd createInterstitialAd(Activity activityContext, String slotName) {
        INSTANCE.assertStarted();
        AdLog.d(LOG_TAG, "createInterstitialAd called with activityContext: " + activityContext + " and slotName: " + slotName);
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        return INSTANCE.mFactory.createInterstitialAd(activityContext, slotName);
    }

    /**
     * Variadic form for several slots; slot names are joined with commas only for the log line,
     * and no null checks are done.
     */
    public static InterstitialAd createInterstitialAd(Activity activityContext, String... slotName) {
        INSTANCE.assertStarted();
        AdLog.d(LOG_TAG, "createInterstitialAd called with activityContext: " + activityContext + " and slotName: " + TextUtils.join(",", slotName));

        return INSTANCE.mFactory.createInterstitialAd(activityContext, slotName);
    }

    /**
     * Protected internal variant that returns the controller rather than the ad wrapper; it needs
     * the same started state and non-null slot name.
     */
    protected static InterstitialController createInterstitialControllerInternal(Activity activityContext, String slotName) {
        INSTANCE.assertStarted();
        AdLog.d(LOG_TAG, "createInterstitialControllerInternal called with activityContext: " + activityContext + " and slotName: " + slotName);

        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        return INSTANCE.mFactory.createInterstitialControllerInternal(activityContext, slotName);
    }

    /**
     * Same preconditions as createInterstitialAd: a started manager and a non-null slot name.
     */
    public static PrestitialAd createPrestitialAd(Activity activityContext, String slotName) {
        INSTANCE.assertStarted();
        AdLog.d(LOG_TAG, "createPrestitialAd called with activityContext: " + activityContext + " and slotName: " + slotName);
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        return INSTANCE.mFactory.createPrestitialAd(activityContext, slotName);
    }

    public static RewardedAd createRewardedAd(Activity activityContext, String slotName) {
        INSTANCE.assertStarted();
        AdLog.d(LOG_TAG, "createRewardedAd called with Activity: " + activityContext + " and slotName: " + slotName);
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        return INSTANCE.mFactory.createRewardedAd(activityContext, slotName);
    }

    /**
     * Internal counterpart of createRewardedAd that returns the controller; the preconditions are
     * the same.
     */
    protected static RewardedController createRewardedControllerInternal(Activity activityContext, String slotName) {
        INSTANCE.assertStarted();
        AdLog.d(LOG_TAG, "createRewardedControllerInternal called with Activity: " + activityContext + " and slotName: " + slotName);
        if (slotName == null) {
            throw new NullPointerException("slotName == null");
        }

        return INSTANCE.mFactory.createRewardedControllerInternal(activityContext, slotName);
    }

    /**
     * Unlike the other creators, it needs no activity, and empty slot or surface names are
     * rejected as well as null ones.
     */
    public static MeldelixInGameAd createMeldelixInGameAd(String slotName, String surfaceName, ZIGDelegate zigDelegate) {
        INSTANCE.assertStarted();
        if (TextUtils.isEmpty(slotName)) {
            throw new NullPointerException("slotName == null or slotName is empty");
        }

        if (TextUtils.isEmpty(surfaceName)) {
            throw new NullPointerException("surfaceName == null or surfaceName is empty");
        }

        if (zigDelegate == null) {
            throw new NullPointerException("zigDelegate == null");
        }

        return INSTANCE.mFactory.createMeldelixInGameAd(slotName, surfaceName, zigDelegate);
    }

    public static boolean extendedCallbacksEnabled() {
        return extendedCallbacksEnabled;
    }

    public static AdQualityAdapter getAdQualityAdapter() {
        return mAdQualityAdapter;
    }

    public static boolean getAdQualityEnabled() {
        return isISAdQualityEnabled;
    }

    /**
     * Returns null until initializeMediator has created a mediator, including when the mediator
     * type is NONE.
     */
    public static AdsNetworkInfo getAdsNetworkInfo() {
        Mediator mediator = INSTANCE.mMediator;
        if (mediator == null) {
            return null;
        }
        return mediator.getAdsNetworkInfo();
    }

    /**
     * Prefers the alternate player id from the zade user context; for example, with no alternate
     * id set, a zid of "z1" is returned as "z1".
     */
    private String getAlternatePlayerId(String zid) {

        if (mZadeContext != null && mZadeContext.getUserContext() != null && mZadeContext.getUserContext().getAlternatePlayerId() != null) {
            return mZadeContext.getUserContext().getAlternatePlayerId();
        }

        return zid;
    }

    public static long getDapReportingAppearedDurationMs() {
        return INSTANCE.mDapReportingAppearedDurationMs;
    }

    /**
     * Returns the string cached by getEosExperimentsAndVariants, or null before start() has
     * reported its initialized details.
     */
    public static String getEOSAssignments() {
        return MeldelixAdsManager.getInstance().eosAssignments;
    }

    /**
     * Builds a "name:variant" list joined by ';' from the current assignments and caches it in
     * eosAssignments. It returns null, leaving the cache untouched, when there are none.
     */
    private String getEosExperimentsAndVariants() {

        StringBuilder builder = new StringBuilder();
        final Map<String, EOSAssignment> assignments = mAssignmentsProvider.getAssignments();
        if (assignments == null || assignments.isEmpty()) {
            return null;
        }
        // Each entry is written with a leading ';'; for example, two entries give ";a:v1;b:v2",
        // and the order follows the map's iteration.
        for (Map.Entry<String, EOSAssignment> entry : assignments.entrySet()) {
            builder.append(";")
                .append(entry.getKey())
                .append(":")
                .append(entry.getValue().getVariant());
        }
        // Dropping the first character removes the leading ';', so ";a:v1;b:v2" becomes
        // "a:v1;b:v2"; the empty check above keeps the builder non-empty here.
        eosAssignments = builder.substring(1);
        return eosAssignments;
    }

    public static HighValueAdConfig getHighValueAdConfig() {
        return INSTANCE.mHighValueAdConfig;
    }

    public static MeldelixAdsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Read straight from local storage with the given context, so it works before start.
     */
    public static AdImpressionDetails getLastBannerImpressionDetails(Context context) {
        return DefaultAdLocalStorage.getLastBannerAdImpressionDetails(context);
    }

    public static AdImpressionDetails getLastFullScreenImpressionDetails(Context context) {
        return DefaultAdLocalStorage.getLastFullScreenAdImpressionDetails(context);
    }

    /**
     * May be null when the mediation parameters assignment was disabled or never received;
     * isMediationParametersEnabled checks for that.
     */
    public static Map<String, String> getMediationParameters() {
        return INSTANCE.mMediationParameters;
    }

    public static MediatorContext getMediatorContext() {
        return mMediatorContext;
    }

    public static long getMemoryThreshold() {
        return memoryThreshold;
    }

    /**
     * Turns the sentinel back into null: an absent key returns the default, which also maps to
     * null, and a stored "true" is returned as "true".
     */
    private static String getNullablePreference(SharedPreferences sharedPreferences, String key, String defaultValue) {
        String value = sharedPreferences.getString(key, defaultValue);
        return defaultValue.equals(value) ? null : value;
    }

    public static MeldelixPrivacyPolicy getPrivacyPolicy() {
        return PrivacyConsent.getInstance();
    }

    public static ZadeContext getZadeContext() {
        return mZadeContext;
    }

    /**
     * Device and SDK attributes sent with the assignment request; isIfaAvailable must already be
     * computed, which the session callback does before calling this.
     */
    private static Map<String, Object> getZadeEOSAttributes() {
        final Map<String, Object> zadeEOSAttributes = new HashMap<>();
        zadeEOSAttributes.put("zade_version", version());
        zadeEOSAttributes.put("zade_device.os", "Android");
        zadeEOSAttributes.put("zade_device.osVersion", Build.VERSION.RELEASE);
        zadeEOSAttributes.put("zade_device.manufacturer", Build.MANUFACTURER);
        zadeEOSAttributes.put("zade_device.model", Build.MODEL);
        zadeEOSAttributes.put("zade_device.locale", Locale.getDefault().toString());
        zadeEOSAttributes.put("zade_device.country", Locale.getDefault().getCountry());
        zadeEOSAttributes.put("zade_crashData.didCrashLastSession", CrashHandler.didLastSessionCrash());
        zadeEOSAttributes.put("zade_crashData.timeSinceLastCrashMs", CrashHandler.timeSinceLastCrashMs());
        zadeEOSAttributes.put("zade_ifa_available", isIfaAvailable);
        return zadeEOSAttributes;
    }

    /**
     * Stage two of startup, called only from the static start while mInitializing is set. It
     * returns at once if already started and otherwise keeps an auth manager, client parameters or
     * assignments provider that already exist.
     */
    private void initialize(Context context, String appID, int clientID, AdsDelegate adsDelegate,
                            ZadeContext zadeContext, UserAuthProvider userAuthProvider,
                            ClientConfigOptions options, String appName, String appVersion, JSONObject initializationConfig) {
        if (mStarted.get()) {
            return;
        }

        // The zade context must be stored before setUpMediatorContextFromZadeContext, which reads
        // mZadeContext.
        mContext = context;
        mZadeContext = zadeContext;
        mAdsDelegate = adsDelegate;
        mOptions = options;
        // Resets the mediator type to DEFAULT_MEDIATOR before applying the zade context, so values
        // from an earlier attempt do not carry over.
        setUpMediatorContextFromZadeContext();
        if (mClientParameters == null) {
            mClientParameters = new ClientParameters(appID, appVersion, appName, clientID);
        }

        // An auth manager made earlier by initializeAuthManager is kept, along with the delegate
        // and auth provider it was built with.
        if (mAuthManager == null) {
            mAuthManager = new AuthManager(new AuthManager.AuthContext(context, userAuthProvider, mAdsDelegate));
        }

        if (mAssignmentsProvider == null) {
            if (initializationConfig == null) {
                mAssignmentsProvider = new DefaultAssignmentsProvider();
            } else {
                mAssignmentsProvider = new InitializationConfigurationAssignmentsProvider(initializationConfig);
            }
        }

        // The user context's active parameters become the initial targeting for the remote service
        // built in createDefaultAdFactory.
        AdTargetingParameters targetingParameters = mZadeContext.getUserContext().getActiveParameters();

        // mFactory must be assigned before the addGlobalTargetingParameter calls below, which
        // throw while it is null.
        mFactory = createDefaultAdFactory(appID, clientID, mAuthManager, targetingParameters, mOptions, initializationConfig);
        /*
         * Client app version will be added as a global target parameter which
         * may get overriden by an EOS attribute of the same name below.
         */
        addGlobalTargetingParameter(
            "custom.game_version",
            new AdTargetingValue(appVersion)
        );

        // Add all the attributes obtained while registering to zade as custom targeting params
        if(mZadeContext.getEOSContext() != null){
            // Each attribute key gets a "custom." prefix; an attribute named game_version
            // therefore replaces the value added just above.
            for (Map.Entry<String, String> entry : mZadeContext.getEOSContext().getAttributes().entrySet())
            {
                String key = "custom." + entry.getKey();
                String value = entry.getValue();
                addGlobalTargetingParameter(key, new AdTargetingValue(value));
            }
        }

        // Starts the asynchronous session and assignment chain; the only retry sets
        // overwriteExpiredToken to true.
        initializeAuthSession(false);
    }

    /**
     * Creates the adapter through its factory by SDK name and starts it with the report service. A
     * null adapter clears the enabled flag and reports a not-attempted initialization with the
     * ReflectionError code.
     */
    private void initializeAdQualitySDK(String sdkName, AdReportService adReportService) {
        mAdQualityAdapter = AdQualityAdapterFactory.createAdQualityAdapterFactory(sdkName);

        if (mAdQualityAdapter != null) {
            mAdQualityAdapter.start(mContext, adReportService);
        } else {
            isISAdQualityEnabled = false;
            AdLog.d(LOG_TAG, "mAdQualityAdapter is null, hence Ad Quality will not be initialized.");
            adReportService.reportAqInitialized(AdQualityConstants.AQ_INIT_NOT_ATTEMPTED_DURATION, false,
                AdQualityInitErrorCode.ReflectionError);
        }
    }

    /**
     * Lets the host create the auth manager before start; it only acts while none exists, so a
     * second call keeps the first delegate and auth provider.
     */
    public static void initializeAuthManager(Context context, AdsDelegate adsDelegate, UserAuthProvider userAuthProvider) {
        MeldelixAdsManager manager = INSTANCE;
        if (manager.mAuthManager == null) {
            manager.mAdsDelegate = adsDelegate;
            manager.mAuthManager = new AuthManager(new AuthManager.AuthContext(context, userAuthProvider, adsDelegate));
        }
    }

    /**
     * Runs on the shared thread pool: it first stores advertiser info, then opens a user session
     * whose success starts the assignment fetch that completes startup.
     */
    private void initializeAuthSession(boolean overwriteExpiredToken) {
        //Start populating the advertisingId and limitedAdTracking as early as possible.
        ServiceThreadPoolExecutor.getSharedThreadPool().submit(() -> {
            // The advertiser lookup is done off the calling thread, and the session is opened only
            // after both preferences are written, so the success callback can read them back.
            Map<String, String> adInfoState = retrieveAdvertiserInfo();

            SharedPreferences adInfoPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The null check covers only a null map; an empty map from retrieveAdvertiserInfo
            // passes a null value, which SharedPreferences treats as removing the key, and later
            // reads then fall back to the default.
            adInfoPreferences
                .edit()
                .putString(ADVERTISER_ID, adInfoState == null ? DEFAULT_ADVERTISER_ID_VALUE : adInfoState.get(ADVERTISER_ID))
                .apply();
            adInfoPreferences
                .edit()
                .putString(LIMITED_AD_TRACKING_ENABLED, adInfoState == null ? DEFAULT_LAT_VALUE : adInfoState.get(LIMITED_AD_TRACKING_ENABLED))
                .apply();

        // On error the callback calls initializeAuthSession again with overwriteExpiredToken set
        // to true, which also repeats the advertiser lookup before asking for a new session.
        mAuthManager.initializeUserSession(new AbstractAuthCallback(false) {
            @Override
            public void onError(String message) {
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, String.format("Initialize Auth Manager failed. Error Message: %s", message));
                }

                // Retry request for authorization token due to error.
                MeldelixAdsManager.this.initializeAuthSession(true);
            }

            @Override
            public void onSuccess(UserSession session) {
                // Set initial assigment provider parameters
                Map<String, String> zadeGameAttrs;
                // Game attributes come from the EOS context when one is present; otherwise an
                // empty map is used so that game_version can still be added.
                if(mZadeContext.getEOSContext() != null){
                    zadeGameAttrs = mZadeContext.getEOSContext().getAttributes();
                }
                else{
                    zadeGameAttrs = new HashMap<>();
                }
                if (mClientParameters != null ) {
                    zadeGameAttrs.put("game_version", mClientParameters.getAppVersion());
                }
                // The advertising id is available if a non-default value was stored.
                isIfaAvailable = !DEFAULT_ADVERTISER_ID_VALUE.equals(
                    PreferenceManager
                        .getDefaultSharedPreferences(mContext)
                        .getString(ADVERTISER_ID, DEFAULT_ADVERTISER_ID_VALUE));

                // Added as a global targeting parameter after isIfaAvailable is recomputed above;
                // the same value also goes into the attributes built by getZadeEOSAttributes
                // below.
                addGlobalTargetingParameter("custom.ifa_available", new AdTargetingValue(isIfaAvailable));

                // The player id falls back to the session zid; app id and client id fall back to
                // null and 0 when client parameters are missing.
                AssignmentsProviderParameters assignmentsProviderParameters = new AssignmentsProviderParameters();
                assignmentsProviderParameters.setAuthProvider(mAuthManager);
                assignmentsProviderParameters.setAppId(mClientParameters != null ? mClientParameters.getAppId() : null);
                assignmentsProviderParameters.setPlayerId(getAlternatePlayerId(session.getZid()));
                assignmentsProviderParameters.setClientId(mClientParameters != null ? mClientParameters.getClientId() : 0);
                assignmentsProviderParameters.setGameAttributes(zadeGameAttrs);
                assignmentsProviderParameters.setZadeAttributes(MeldelixAdsManager.getZadeEOSAttributes());
                assignmentsProviderParameters.setExperiments(Arrays.asList(EOS_EXPERIMENTS));
                // Registers this instance as listener, so a completed fetch calls
                // onFetchAssignmentsComplete, which then runs start().
                assignmentsProviderParameters.setListener(INSTANCE);
                mAssignmentsProvider.start(assignmentsProviderParameters);

                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, String.format("ZID: %s", session.getZid()));
                }
            }
        }, overwriteExpiredToken);
        });
    }

    /**
     * With type NONE it reports success to the delegate and returns without creating a mediator.
     * Otherwise it creates one, initializes it with the report service, pre-initializes network
     * SDKs and posts the SDK initialization to the main thread.
     */
    private void initializeMediator(Context context, AdsDelegate adsDelegate, AdReportService reportService, MediatorContext mediatorContext) {
        if (mediatorContext.getMediatorType() == MediatorType.NONE) {
            if (adsDelegate != null) {
                String validateMsg = "Mediator: " + mediatorContext.getMediatorType().toString();
                adsDelegate.mediatorSdkInitializationFinished(mediatorContext.getMediatorType().toString(), validateMsg, true);
            }
            return;
        }

        //initialize Ccpa status based on the player's consent
        MeldelixFacebookMediator.toggleCCPAStatus(!PrivacyConsent.getInstance().isPlayerCCPAConsent());
        // The CCPA toggle above passes the inverse of the player's consent and runs before the
        // mediator is created; start() initializes PrivacyConsent before calling this method.
        mMediator = MediatorFactory.create(mediatorContext.getMediatorType());
        if (mMediator != null) {
            mMediator.initialize(context, adsDelegate, reportService, mediatorContext);
            mMediator.preInitializeNetworkSdks();
            // initializeSdkIfNecessary runs later on the main looper, since this method may be
            // reached from the thread that delivered the assignment fetch.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mMediator.initializeSdkIfNecessary();
                }
            });
        } else {
            String errorMsg = "Failed to initialize " + mediatorContext.getMediatorType().toString() + " mediator";
            AdLog.e(LOG_TAG, errorMsg);
            if (adsDelegate != null) {
                adsDelegate.mediatorSdkInitializationFinished(mediatorContext.getMediatorType().toString(), errorMsg, false);
            }
        }
    }

    /**
     * Session retrieval for the host through retrieveAuthSession: success and failure go only to
     * the delegate, with no retry. Without an auth manager it reports failure, if a delegate
     * exists, and returns.
     */
    private void initializeUserSession(boolean overwriteExpiredToken) {
        if(mAuthManager == null) {
            if (mAdsDelegate != null) {
                String errorMessage = "Auth manager was not initialized.";
                AdLog.w(LOG_TAG, errorMessage);
                mAdsDelegate.authSessionFetchFailure(errorMessage);
            }

            return;
        }

        // Unlike initializeAuthSession, this callback starts no assignment fetch, so it never
        // advances startup.
        mAuthManager.initializeUserSession(new AbstractAuthCallback(false) {
            @Override
            public void onError(String message) {
                if (mAdsDelegate != null) {
                    mAdsDelegate.authSessionFetchFailure(message);
                }
            }

            @Override
            public void onSuccess(UserSession userSession) {
                if (mAdsDelegate != null) {
                    mAdsDelegate.authSessionFetchSuccessful(userSession.getAuthToken());
                }
            }
        }, overwriteExpiredToken);
    }

    /**
     * The banner flags below keep false until updateBannerConfig applies a zade_banner assignment.
     */
    public static boolean isAdaptiveRotateEnabled() {
        return INSTANCE.mBannerAdaptiveRotateEnabled;
    }

    public static boolean isBannerForcePauseFullscreenEnabled() {
        return INSTANCE.mBannerForcePauseFullscreen;
    }

    public static boolean isBannerHiddenLoadEnabled() {
        return INSTANCE.mBannerHiddenLoadEnabled;
    }

    public static boolean isBannerSideLoadEnabled() {
        return INSTANCE.mBannerSideLoadEnabled;
    }

    public static boolean isDapReportingForceReportEnabled() {
        return INSTANCE.mDapReportingForceReport;
    }

    public static boolean isEagerReloadExpiredAdEnabled() {
        return INSTANCE.mEagerReloadExpiredAdsEnabled;
    }

    /**
     * Does not require a started manager; a slot with no registered full-screen controller reports
     * false.
     */
    public static boolean isFullScreenAdAvailableForSlot(String slotName) {
        InterstitialController interstitialController = InterstitialController.getFullScreenAd(slotName);
        return interstitialController != null && interstitialController.isAvailable();
    }

    public static boolean isGamTrackingEnabled() {
        return gamTrackingEnabled;
    }

    public static boolean isMaxSuperBannerEnabled() {
        return INSTANCE.mMaxSuperBannerEnabled;
    }

    /**
     * All three must hold: enabled by the assignment, a parameter map present and non-empty; an
     * enabled assignment with no variables therefore gives false.
     */
    public static boolean isMediationParametersEnabled() {
        MeldelixAdsManager manager = INSTANCE;
        return manager.mMediationParametersEnabled &&
            manager.mMediationParameters != null &&
            !manager.mMediationParameters.isEmpty();
    }

    /**
     * Reports whether the assigned context has a non-empty object under the mediator type's string
     * form. A null argument, a missing key, an empty object or a value that is not an object all
     * count as empty.
     */
    private boolean isMediatorJSONContextEmpty(JSONObject mediatorJSONContext, MediatorType mediatorType) {
        if (mediatorJSONContext == null || mediatorType == null) {
            return true;
        }

        boolean isEmpty = true;
        try {
            JSONObject jsonObject = null;
            // has() is checked first so a missing key leaves jsonObject null instead of throwing.
            if (mediatorJSONContext.has(mediatorType.toString())) {
                jsonObject = mediatorJSONContext.getJSONObject(mediatorType.toString());
            }
            if (jsonObject != null && jsonObject.length() != 0) {
                isEmpty = false;
            }
        }
        catch (JSONException e) {
            // A JSONException, for example from a key holding a string, leaves isEmpty true, so
            // the assigned context is not applied.
            AdLog.w(LOG_TAG, "Failed to parse mediatorJSONContext: " + e.getMessage());
        }

        return isEmpty;
    }

    public static boolean isMemoryThresholdEnabled() {
        return memoryThresholdEnabled;
    }

    public static boolean isOnLoadedIlrdEnabled() {
        return INSTANCE.mZadeIlrdOnLoadedEnabled;
    }

    /**
     * Reports paused before a factory exists, so callers see paused until initialize has run.
     */
    public static boolean isPaused() {
        if (INSTANCE != null) {
            if (INSTANCE.mFactory != null) {
                return INSTANCE.mFactory.isPaused();
            }
        }

        return true;
    }

    public static boolean isMeldelixInGameEnabled() {
        return meldelixInGameEnabled;
    }

    /**
     * Unlike the create methods, a null slot name is logged and ignored rather than thrown; the
     * started check still throws.
     */
    public static void loadCustomContent(Activity activityContext, CustomContentDelegate delegate, String slotName) {
        INSTANCE.assertStarted();
        if (slotName == null) {
            AdLog.e(LOG_TAG, "slotName for loadCustomContent == null");
            return;
        }

        INSTANCE.mFactory.loadCustomContent(activityContext, delegate, slotName);
    }

    /**
     * Forwards the tracking values to the registered callback; with no callback set the call is
     * dropped.
     */
    public static void makeTrackCall(String impression, String buttonClick, String videoStart, String initializeStart,
                                     String initializeComplete, String firstQuartile, String secondQuartile,
                                     String thirdQuartile) {
        if(mTrackCallback != null) {
            mTrackCallback.makeTrackCall(impression, buttonClick, videoStart, initializeStart, initializeComplete,
                    firstQuartile, secondQuartile, thirdQuartile);
        }
    }

    /**
     * The credit goes to the factory's credit queue, which createDefaultAdFactory wires to the
     * report service.
     */
    public static void onProcessedCredit(IncentivizedCredit credit) {
        INSTANCE.assertStarted();
        if (credit == null) {
            throw new NullPointerException("credit == null");
        }

        INSTANCE.mFactory.getIncentivizedCreditQueue().onCreditProcessed(credit);
    }

    /**
     * Wraps the separate fields into an IncentivizedCredit and takes the same path as the overload
     * above.
     */
    public static void onProcessedCredit(String adId, String creditId, String creditAmount, String creditCurrency, String creditType) {
        onProcessedCredit(new IncentivizedCredit(adId, creditId, creditAmount, creditCurrency, creditType));
    }

    /**
     * The context is cast to Activity for the mediation settings manager, so a non-Activity
     * context throws ClassCastException; before a factory exists the call does nothing.
     */
    public static void pause(Context context) {
        if (INSTANCE != null) {
            if (INSTANCE.mFactory != null) {
                INSTANCE.mFactory.pause();
                MeldelixMediationSettingsManager.getInstance().pause((Activity) context);
                if (AdLog.isEnabled()) {
                    AdLog.i(LOG_TAG, "Meldelix Ads Manager is paused.");
                }
            }
        }
    }

    /**
     * Runs during start() after the assignments have configured prebid through
     * PrebidConfiguration.
     */
    private void registerAndInitializePrebidders() {
        PrebidRegistry.getInstance().register(mContext);
    }

    /**
     * Needs only the factory, so it works during initialization as well as after start.
     */
    public static void removeAllGlobalTargetingParameters() {
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.removeAllGlobalContextParameters();
    }

    public static void removeGlobalTargetingParameter(String key) {
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.removeGlobalContextParameter(key);
    }

    /**
     * Sends device "manufacturer:model", country, the experiment string and the stored advertiser
     * values, with sentinels turned into null, to the report service.
     */
    private void reportInitializedDetails(AdReportService adReportService) {

        String deviceDetails = Build.MANUFACTURER + ":" + Build.MODEL;
        String userCountry = Locale.getDefault().getCountry();
        // Also fills the eosAssignments cache read by getEOSAssignments.
        String eosExperimentsAndVariant = getEosExperimentsAndVariants();
        SharedPreferences adInfoState = PreferenceManager.getDefaultSharedPreferences(mContext);
        adReportService.reportInitializedDetails(
            deviceDetails,
            userCountry,
            eosExperimentsAndVariant,
            getNullablePreference(adInfoState, ADVERTISER_ID, DEFAULT_ADVERTISER_ID_VALUE),
            getNullablePreference(adInfoState, LIMITED_AD_TRACKING_ENABLED, DEFAULT_LAT_VALUE)
        );
    }

    /**
     * Mirror of pause: the context must be an Activity, and nothing happens before a factory
     * exists.
     */
    public static void resume(Context context) {
        if (INSTANCE != null) {
            if (INSTANCE.mFactory != null) {
                INSTANCE.mFactory.resume();
                MeldelixMediationSettingsManager.getInstance().resume((Activity) context);
                if (AdLog.isEnabled()) {
                    AdLog.i(LOG_TAG, "Meldelix Ads Manager has resumed.");
                }
            }
        }
    }

    /**
     * Returns an empty map when the Play Services proxy is missing or its SDK class cannot be
     * found; otherwise it holds the ad id and the limited-tracking flag as "true" or "false".
     */
    private Map<String, String> retrieveAdvertiserInfo() {
        Map<String, String> adInfoState = new HashMap<>();
        GooglePlayServicesProxy completionListener = GooglePlayServicesProxy.getInstance();
        if (completionListener == null) {
            return adInfoState;
        }

        try {
            completionListener.loadAdvertisingInfo(mContext);
        } catch (ClassNotFoundException e) {
            AdLog.e(LOG_TAG, "The GooglePlayServices SDK was not included", e);
            return adInfoState;
        }

        // getAdId may itself return null; the caller stores whatever this map holds.
        adInfoState.put(ADVERTISER_ID, completionListener.getAdId());
        adInfoState.put(LIMITED_AD_TRACKING_ENABLED, Boolean.toString(completionListener.getLimitedAdTracking()));

        return adInfoState;
    }

    /**
     * Host entry point to fetch or refresh a session; results come back only through the
     * AdsDelegate.
     */
    public static void retrieveAuthSession(boolean overwriteExpiredToken) {
        INSTANCE.initializeUserSession(overwriteExpiredToken);
    }

    /**
     * Stored for factories built later and forwarded at once to an existing factory, so it takes
     * effect whether called before or after start.
     */
    public static void setAdEngineUrlOverride(String adEngineUrlOverride) {
        INSTANCE.mAdEngineUrlOverride = adEngineUrlOverride;

        if (INSTANCE.mFactory != null) {
            INSTANCE.mFactory.setAdEngineUrlOverride(adEngineUrlOverride);
        }
    }

    /**
     * Sets the delegate on the factory only; mAdsDelegate, used by start() and the auth callbacks,
     * is left unchanged.
     */
    public static void setAdsDelegate(AdsDelegate adsDelegate) {
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.setAdsDelegate(adsDelegate);
    }

    /**
     * Forwards the validation result from ZadeAppLoadId unchanged to the caller.
     */
    public static ZadeAppLoadId.ValidationResult setAppLoadId(Long appLoadId) {
        return ZadeAppLoadId.INSTANCE.set(appLoadId);
    }

    /**
     * Affects only a later initialize, which copies it into the mediator context.
     */
    public static void setDefaultMediator(MediatorType mediatorType) {
        DEFAULT_MEDIATOR = mediatorType;
    }

    public static void setExtendedCallbacksEnabled(boolean extendedCallbacksEnabled) {
        MeldelixAdsManager.extendedCallbacksEnabled = extendedCallbacksEnabled;
    }

    public static void setGamTrackingEnabled(boolean enabled) {
        gamTrackingEnabled = enabled;
    }

    public static void setMemoryThreshold(long memoryThreshold) {
        MeldelixAdsManager.memoryThreshold = memoryThreshold;
    }

    public static void setMemoryThresholdEnabled(boolean enabled) {
        memoryThresholdEnabled = enabled;
    }

    /**
     * Swaps the reference; callers that already hold the old list keep seeing the old contents.
     */
    private void setNetworkDisableList(List<String> networkList) {
        networkDisableList = networkList;
    }

    /**
     * Stored here for makeTrackCall and also registered with MeldelixAdsTracker.
     */
    public static void setTrackCallback(AdsTrackDelegate callback) {
        mTrackCallback = callback;
        MeldelixAdsTracker.setTrackCallback(callback);
    }

    /**
     * Applies the mediator assignment to the shared mediator context. The network init assignment
     * can force type NONE first, which also skips the mediator variable and context below.
     */
    private void setUpMediatorContextFromEOS(EOSAssignment mediatorAsignment, EOSAssignment networkInitAsignment) {
        AdLog.d(LOG_TAG, "Mediator context before potential EOS overrides: " + mMediatorContext);
        // Only an enabled network init assignment whose disable_mediator variable equals "true",
        // in any case, forces NONE; a null assignment leaves the decision to the mediator
        // assignment.
        if (networkInitAsignment != null &&
                networkInitAsignment.eosAssignmentEnabled() &&
                networkInitAsignment.getVariable("disable_mediator", "false").equalsIgnoreCase("true")) {
            mMediatorContext.setMediatorType(MediatorType.NONE);
            return;
        }
        // Retrieve a mediatortype from EOS
        String mediatorAssignmentString = mediatorAsignment.getVariable("mediator", "");
        // An unknown or empty mediator string keeps the type chosen from the zade context and only
        // logs a warning.
        MediatorType mediatorEnum = MediatorType.findByStringValue(mediatorAssignmentString);
        if (mediatorEnum != null) {
            mMediatorContext.setMediatorType(mediatorEnum);
        } else {
            AdLog.w(LOG_TAG, String.format("Invalid mediator type: %s", mediatorAssignmentString));
        }
        // Retrieve additional parameters from EOS
        JSONObject mediatorJSONContext = mediatorAsignment.getJSONObject("context");
        // The emptiness check uses the type just chosen, so a context object is kept only when it
        // has entries for that mediator.
        if (!isMediatorJSONContextEmpty(mediatorJSONContext, mMediatorContext.getMediatorType())) {
            mMediatorContext.setContextJSONObject(mediatorJSONContext);
        }

        AdLog.d(LOG_TAG, "Finished updating MediatorContext. Mediator context: " + mMediatorContext);
    }

    /**
     * Resets the shared mediator context to DEFAULT_MEDIATOR, then copies the consent flag and
     * context JSON from the zade context and uses its mediator type when that is not null.
     */
    private void setUpMediatorContextFromZadeContext() {
        mMediatorContext.setMediatorType(DEFAULT_MEDIATOR);
        MediatorContext mediatorContextFromZade = mZadeContext.getMediatorContext();
        if (mediatorContextFromZade != null) {
            mMediatorContext.setShouldCallSetUserConsentFalse(mediatorContextFromZade.shouldCallSetUserConsentFalse());
            // Copied as given, so a null JSON from the zade context replaces any earlier context
            // object.
            mMediatorContext.setContextJSONObject(mediatorContextFromZade.getContextJSONObject());
            if (mediatorContextFromZade.getMediatorType() != null) {
                mMediatorContext.setMediatorType(mediatorContextFromZade.getMediatorType());
            }
        }
    }

    /**
     * Reads the ad quality flag and the list of networks to disable for the current mediator from
     * the network init JSON, and reports an empty network list when the mediator type is NONE. Any
     * JSONException stops processing and is only logged.
     */
    private void setUpNetworksToDisable(EOSAssignment networkInitAsignment) {
        try {
            JSONObject networksEosJson = networkInitAsignment.getJSONObject("json");
            // Retrieve whether ISAdQuality is enabled or disabled
            if (networksEosJson.has("ISAdQuality")) {
                // A missing "enabled" field counts as false, so an ISAdQuality block without it
                // turns ad quality off.
                JSONObject networkAdQuality = networksEosJson.getJSONObject("ISAdQuality");
                isISAdQualityEnabled = networkAdQuality.optBoolean("enabled", false);
                AdLog.d(LOG_TAG, "EOS Setting - ISAdQuality is " + (isISAdQualityEnabled ? "enabled" : "disabled"));
            }
            // Find the networks disabled based on the mediator type
            String mediatorString = getMediatorType().name().toLowerCase();
            // The mediator key is the enum constant name in lower case, so for a constant named X
            // the networks are read from the "x" entry.
            List<String> newNetworkDisableList = new ArrayList<>();
            // Without an entry for this mediator, the previous disable list stays in place.
            if (networksEosJson.has(mediatorString)) {
                JSONObject disableListNetworksJson = networksEosJson.getJSONObject(mediatorString);
                // An empty entry logs an error and returns early, which also skips the NONE report
                // further down.
                if (disableListNetworksJson.length() == 0) {
                    AdLog.e(LOG_TAG, "No networks listed in JSON from network_init EOS experiment");
                    return;
                }
                Iterator<String> iterKeys = disableListNetworksJson.keys();
                while (iterKeys.hasNext()) {
                    String network = iterKeys.next();
                    JSONObject networkObj = disableListNetworksJson.getJSONObject(network);
                    // Networks default to enabled; for example
                    // {"NetA":{"enabled":false},"NetB":{}} disables only "neta", since names are
                    // lower-cased.
                    boolean networkActive = networkObj.optBoolean("enabled", true);
                    if (!networkActive) {
                        newNetworkDisableList.add(network.toLowerCase());
                    }
                }
                AdLog.d(LOG_TAG, String.format("Disabling network initialization for - %s", TextUtils.join(",", newNetworkDisableList)));
                //Set the new list of networks to disable
                setNetworkDisableList(newNetworkDisableList);
                AdLog.d(LOG_TAG, "Finished setting the list of networks to be disabled");
            }

            // Uses the mediator type set by setUpMediatorContextFromEOS, which
            // onFetchAssignmentsComplete runs first; with NONE an empty networks info map is
            // reported with a count of 0.
            if (getMediatorType() == MediatorType.NONE) {
                Map<String, String> networksInitializedMap = new HashMap<>();
                networksInitializedMap.put("networksInfo", "");
                if (getReportService() != null) {
                    getReportService().reportNetworksInitialized(networksInitializedMap, 0, MediatorType.NONE);
                }
            }

        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Failed to parse JSON from network_init EOS experiment");
        }
    }

    /**
     * Builds the keyed ad service map for the factory; entries whose class cannot be built are
     * left out after a warning, so the map may be empty.
     */
    private static Map<String, AdService> setupAdServices(AdConfiguration configuration, ClientConfigOptions clientConfigOptions) {
        Map<String, AdService> adServices = new HashMap<>();
        Map<String, String> adServiceClassNameByKeyMap = createAdServiceClassNameByKeyMap(clientConfigOptions);
        for (Map.Entry<String, String> entry : adServiceClassNameByKeyMap.entrySet()) {
            String key = entry.getKey();
            String className = entry.getValue();

            // createAdService returns null when the built object is not an AdService, which is
            // handled the same as a missing integration.
            AdService adService = createAdService(className, configuration);
            if (adService != null) {
                adServices.put(key, adService);
            } else {
                Log.w(LOG_TAG, "Warning: " + className + " could not be found and the mediator will not be started. If your game is not integrated with this mediator, please ignore this message");
            }
        }

        return adServices;
    }

    /**
     * Returns false and logs an error when no mediator was created, including when the mediator
     * type is NONE.
     */
    public static boolean showMediationDebugger() {
        Mediator mediator = INSTANCE.mMediator;
        if (mediator == null) {
            AdLog.e(LOG_TAG, "Mediation Debugger is null");
            return false;
        }
        return mediator.showMediationDebugger();
    }

    /**
     * Convenience overload with no initialization config, so defaults are used for configuration
     * and assignments.
     */
    public static synchronized void start(Context context, ZadeContext zadeContext, UserAuthProvider userAuthProvider, String appID, int clientID, AdsDelegate adsDelegate, ClientConfigOptions options, String appName, String appVersion) {
        start(context, zadeContext, userAuthProvider, appID, clientID, adsDelegate, options, appName, appVersion, null);
    }

    /**
     * Synchronized so that concurrent calls see the initializing flag set by the first; the
     * instance start() that finishes the work runs later, outside this lock.
     */
    public static synchronized void start(Context context,
                                          ZadeContext zadeContext, UserAuthProvider userAuthProvider,
                                          String appID, int clientID, AdsDelegate adsDelegate,
                                          ClientConfigOptions options, String appName, String appVersion,
                                          JSONObject initializationConfig) {
        // A null context throws, but an empty app id or version only logs and returns; neither
        // sets mInitializing, so a later call may try again.
        if (context == null) {
            throw new NullPointerException("context == null");
        }

        if (TextUtils.isEmpty(appID)) {
            Log.e(LOG_TAG, "Empty appID was passed.");
            return;
        }

        if (TextUtils.isEmpty(appVersion)) {
            Log.e(LOG_TAG, "Empty appVersion was passed.");
            return;
        }

        MeldelixAdsManager manager = INSTANCE;

        // Returns quietly both after a completed start and while a start is still waiting for its
        // assignments.
        if (manager.wasStartedOrIsInitializing()) {
            return;
        }

        // Set before any setup, so a call made during the asynchronous chain returns at the check
        // above.
        manager.mInitializing.set(true);
        // Records the main looper's thread for ThreadChecker before other setup runs.
        ThreadChecker.MAIN_THREAD = Looper.getMainLooper().getThread();

        MeldelixAdsTracker.setAppId(appID);
        // Registers the crash handler before initialize, so getZadeEOSAttributes can include
        // last-session crash data in the assignment request.
        CrashHandler.registerCrashHandler(context);
        // Returns after the asynchronous chain has begun; the started flag is set only when the
        // assignments arrive and start() completes.
        manager.initialize(context, appID, clientID, adsDelegate, zadeContext, userAuthProvider, options, appName, appVersion, initializationConfig);
    }

    /**
     * Needs only the factory, so it can run while initialization is still waiting for assignments.
     */
    public static void startStandInAdLoad(Context context, AdsDelegate adsDelegate) {
        INSTANCE.assertFactoryNotNull();
        INSTANCE.mFactory.startStandInAdLoad(context, adsDelegate);
    }

    /**
     * Clears both state flags first, so wasStarted reports false while teardown runs, then
     * destroys the factory, shuts down the auth manager and drops the factory and client
     * parameters.
     */
    private void stop(Context context) {
        mStarted.set(false);
        mInitializing.set(false);

        if (mFactory != null) {
            mFactory.destroy();
        }

        mAuthManager.shutdown();

        // With client parameters cleared, the next initialize builds new ones; the auth manager
        // and assignments provider are kept.
        mFactory = null;
        mClientParameters = null;
    }

    /**
     * Called from start() with true only when options exist and enable network test mode.
     */
    private void toggleNetworksTestMode(boolean testModeEnabled) {
        MeldelixFacebookMediator.toggleFacebookTestMode(testModeEnabled);
    }

    /**
     * Forwards an updated initialization config to the live configuration; before a factory exists
     * the update is dropped.
     */
    public static void updateAdConfiguration(JSONObject jsonObject) {
        MeldelixAdsManager manager = INSTANCE;
        if (manager.mFactory != null && manager.mFactory.getConfiguration() != null) {
            manager.mFactory.getConfiguration().onInitializationConfigUpdate(jsonObject);
        }
    }

    /**
     * parseBoolean gives true only for "true" in any case, so each flag is false unless the
     * assignment sets it exactly; the assignment's enabled state is not checked.
     */
    private void updateBannerConfig(EOSAssignment bannerAssignment) {
        mBannerAdaptiveRotateEnabled = Boolean.parseBoolean(bannerAssignment.getVariable("adaptiveBannerRotateEnabled"));
        mBannerHiddenLoadEnabled = Boolean.parseBoolean(bannerAssignment.getVariable("bannerHiddenLoadEnabled"));
        mBannerSideLoadEnabled = Boolean.parseBoolean(bannerAssignment.getVariable("bannerSideLoadEnabled"));
        mMaxSuperBannerEnabled = Boolean.parseBoolean(bannerAssignment.getVariable("maxSuperBannerEnabled"));
        mBannerForcePauseFullscreen = Boolean.parseBoolean(bannerAssignment.getVariable("bannerForcePauseFullscreen"));
    }

    /**
     * Only an enabled assignment turns crash reporting on; a disabled one leaves the handler's
     * current state unchanged.
     */
    private void updateCrashReporting(EOSAssignment crashReportingAssignment) {
        if (!crashReportingAssignment.eosAssignmentEnabled()) {
            return;
        }

        CrashHandler.enableCrashHandler();
    }

    private void updateDapReporting(EOSAssignment dapReportingAssignment) {
        // force_report defaults to "false", so it is only set by a value of "true", in any case.
        mDapReportingForceReport = Boolean.parseBoolean(dapReportingAssignment.getVariable("force_report", "false"));
        try {
            // A missing variable falls back to the default; for example "2500" gives 2500 ms.
            Long appearedDuration = Long.parseLong(dapReportingAssignment.getVariable("appeared_duration_ms", String.valueOf(DEFAULT_DAP_APPEARED_DURATION_MS)));
            mDapReportingAppearedDurationMs = appearedDuration;
        } catch (NumberFormatException e) {
            // For a value such as "1.5" the previous duration is kept, which is 1000 ms unless an
            // earlier assignment changed it.
            AdLog.w(LOG_TAG, "Invalid value for appeared_duration_ms, falling back to default");
        }
    }

    /**
     * A missing assignment means eager reload is enabled; a present assignment enables it only
     * when its variable is "true".
     */
    private void updateEagerReloadExpiredAdsEnabled(EOSAssignment configAssignment) {
        mEagerReloadExpiredAdsEnabled = true;
        if (configAssignment != null) {
            mEagerReloadExpiredAdsEnabled = Boolean.parseBoolean(configAssignment.getVariable("eagerReloadExpiredAdsEnabled"));
        }
    }

    /**
     * A disabled assignment clears the map to null, so isMediationParametersEnabled reports false
     * even if variables were sent.
     */
    private void updateMediationParameters(EOSAssignment mediationParametersEosAssignment) {
        mMediationParametersEnabled = mediationParametersEosAssignment.eosAssignmentEnabled();
        // The map comes from getVariables as returned; getMediationParameters hands it out to
        // callers.
        mMediationParameters = mMediationParametersEnabled ? mediationParametersEosAssignment.getVariables() : null;
        String parameterNames = mMediationParameters != null ? String.join(", ", mMediationParameters.keySet()) : "N/A";
        AdLog.d(LOG_TAG, String.format("Received mediation parameters from EOS: Enabled: %s Parameters: %s", mMediationParametersEnabled ? "true" : "false", parameterNames));
    }

    /**
     * Adds the reservebid frequency caps as a global targeting parameter when enabled and
     * non-empty; in every other case the parameter is removed, so a stale value never stays.
     */
    private void updateReservebidFrequencyCaps() {
        ReservebidConfiguration reservebidConfiguration = ReservebidConfiguration.getInstance();
        // Reads the configuration that setupReservebidConfigurations has just filled in
        // onFetchAssignmentsComplete.
        if (reservebidConfiguration.isEnabled()) {
            JSONObject frequencyCapsJSONObject = reservebidConfiguration.getFrequencyCapsJson();
            if (frequencyCapsJSONObject != null && frequencyCapsJSONObject.length() > 0) {
                addGlobalTargetingParameter(DEMAND_SESSION_FREQUENCY_TRACKING_KEY, new AdTargetingValue(frequencyCapsJSONObject));
                // The early return skips the removal below; both paths need the factory, which
                // exists during assignment handling.
                return;
            }
        }

        //The parameter is either disabled via EOS framework or the JSONObject is empty
        removeGlobalTargetingParameter(DEMAND_SESSION_FREQUENCY_TRACKING_KEY);
    }

    /**
     * A zade_config assignment without useBlockingUiThread set to "true" turns the blocking UI
     * thread off.
     */
    private void updateZadeConfig(EOSAssignment configAssignment) {
        mUseBlockingUiThread = Boolean.parseBoolean(configAssignment.getVariable("useBlockingUiThread"));
    }

    /**
     * Only runs for a present assignment; without one the flag keeps its false default.
     */
    private void updateZadeIlrdOnLoadedEnabled(EOSAssignment ilrdOnLoadedAssignment) {
        mZadeIlrdOnLoadedEnabled = Boolean.parseBoolean(ilrdOnLoadedAssignment.getVariable("ilrdOnLoadedEnabled"));
    }

    /**
     * Also sent as the zade_version attribute in the assignment request.
     */
    public static String version() {
        return "14.5.0";
    }

    public static boolean wasStarted() {
        return INSTANCE.mStarted.get();
    }

    /**
     * True when started or still initializing, logging which case applies; both cases make the
     * static start return early.
     */
    private boolean wasStartedOrIsInitializing() {
        MeldelixAdsManager manager = INSTANCE;
        if (manager.mStarted.get()) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Meldelix Ads Manager already started.");
            }
            return true;
        } else if (manager.mInitializing.get()) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Meldelix Ads Manager is in initializing state.");
            }
            return true;
        } else {
            return false;
        }
    }

    AdFactory getAdFactory() {
        return mFactory;
    }

    /**
     * Uses the zid held by AuthManager, with the alternate player id from the zade context taking
     * priority.
     */
    public String getAlternatePlayerId() {
        return this.getAlternatePlayerId(AuthManager.getZid());
    }

    public ClientParameters getClientParameters() {
        return mClientParameters;
    }

    public Mediator getMediator() {
        return mMediator;
    }

    /**
     * Reads the shared mediator context, so the answer changes as initialize and the assignment
     * handling update it.
     */
    public MediatorType getMediatorType() {
        if (mMediatorContext != null) {
            return mMediatorContext.getMediatorType();
        }
        return DEFAULT_MEDIATOR;
    }

    public List<String> getNetworkDisableList() {
        return networkDisableList;
    }

    /**
     * Returns null before the factory is built, or if its configuration is missing.
     */
    public AdReportService getReportService() {
        if (mFactory != null && mFactory.getConfiguration() != null) {
            return mFactory.getConfiguration().getReportService();
        }

        return null;
    }

    /**
     * Third startup stage: applies the fetched assignments to settings and then calls start(). A
     * null map skips all settings, but start() still runs, so startup completes with defaults.
     */
    @Override
    public void onFetchAssignmentsComplete(final Map<String, EOSAssignment> eosAssignments) {
        if (eosAssignments != null) {

            // The report service is taken from the factory built in initialize; crash details and
            // assignment validation are reported before the settings are applied.
            AdReportService reportService = mFactory.getConfiguration().getReportService();
            CrashHandler.reportCrashDetailsIfNecessary(reportService);
            mAssignmentsProvider.validateEOSAssignments(reportService);

            EOSAssignment mediatorAsignment = eosAssignments.get("zade_mediator");
            EOSAssignment networkInitAsignment = eosAssignments.get("zade_network_init");
            EOSAssignment bannerAssignment = eosAssignments.get("zade_banner");
            EOSAssignment configAssignment = eosAssignments.get("zade_config");
            EOSAssignment expiredAdsAssignment = eosAssignments.get("zade_expiredads_retry");
            EOSAssignment ilrdOnLoadedAssignment = eosAssignments.get("zade_ilrd_onloaded");
            EOSAssignment mediationParametersEosAssignment = eosAssignments.get("zade_mediation_parameters");
            EOSAssignment bidfloorParametersEosAssignment = eosAssignments.get("zade_bidfloor_parameters");
            EOSAssignment crashReportingAssignment = eosAssignments.get("zade_crash_reporting");
            EOSAssignment postbidConfigurationEosAssignment = eosAssignments.get("zade_postbid_configuration");
            EOSAssignment zigEosAssignment = eosAssignments.get("zade_zig");
            EOSAssignment dapReportingEosAssignment = eosAssignments.get("zade_dap_reporting");
            EOSAssignment hvaEosAssignment = eosAssignments.get("zade_hva");

            // The mediator is chosen first because setUpNetworksToDisable picks its JSON entry by
            // the current mediator type.
            if (mediatorAsignment != null && mediatorAsignment.eosAssignmentEnabled()) {
                setUpMediatorContextFromEOS(mediatorAsignment, networkInitAsignment);
            }

            // Runs before the prebid setup so the prebidders receive the new disable list and the
            // ad quality flag is set before start() reads it.
            if (networkInitAsignment != null && networkInitAsignment.eosAssignmentEnabled()) {
                setUpNetworksToDisable(networkInitAsignment);
            }
            // Gets the whole assignment map, not only the entries read here, along with the
            // current disable list.
            PrebidConfiguration.getInstance().setupPrebidderConfigurations(eosAssignments, networkDisableList);

            if (bannerAssignment != null) {
                updateBannerConfig(bannerAssignment);
            }

            // Called even when the assignment is missing, which enables eager reload by default.
            updateEagerReloadExpiredAdsEnabled(expiredAdsAssignment);

            if (ilrdOnLoadedAssignment != null) {
                updateZadeIlrdOnLoadedEnabled(ilrdOnLoadedAssignment);
            }

            if (configAssignment != null) {
                updateZadeConfig(configAssignment);
            }

            if (mediationParametersEosAssignment != null) {
                updateMediationParameters(mediationParametersEosAssignment);
            }

            // The bidfloor and reservebid setups also receive null assignments unchanged;
            // updateReservebidFrequencyCaps must follow the reservebid setup it reads from.
            BidfloorEosParametersConfiguration.getInstance().setup(bidfloorParametersEosAssignment);

            ReservebidConfiguration.getInstance().setupReservebidConfigurations(postbidConfigurationEosAssignment);
            updateReservebidFrequencyCaps();

            if(crashReportingAssignment != null){
                updateCrashReporting(crashReportingAssignment);
            }

            // False when the assignment is missing; otherwise true only for zig_enabled equal to
            // "true", in any case.
            meldelixInGameEnabled = zigEosAssignment != null &&
                zigEosAssignment.getVariable("zig_enabled", "false").equalsIgnoreCase("true");

            if (dapReportingEosAssignment != null) {
                updateDapReporting(dapReportingEosAssignment);
            }

            // Replaced on every fetch with a non-null map, even when the hva assignment is
            // missing.
            INSTANCE.mHighValueAdConfig = HighValueAdConfig.fromEosAssignment(hvaEosAssignment);
        }

        // Reached for a null map too, so a failed fetch that reports null still completes startup.
        start();
    }

    /**
     * Final startup stage, run once: returns if already started, otherwise starts the factory,
     * sets up consent, ad quality, prebidders and the mediator, reports initialization and then
     * sets the started flag.
     */
    void start() {
        if (mStarted.get()) {
            return;
        }
        // mOptions may be null here; the factory got a default copy when it was built.
        mFactory.start(mContext, mAdsDelegate, mOptions);
        // Records the mediator type chosen from the zade context and the assignments as a global
        // targeting parameter.
        mFactory.addGlobalContextParameter(CLIENT_MEDIATOR_KEY, new AdTargetingValue(mMediatorContext.getMediatorType().toString()));
        toggleNetworksTestMode(mOptions != null && mOptions.isNetworksTestModeEnabled());
        // PrivacyConsent is initialized before initializeMediator reads the player's CCPA consent
        // and before reportInitialized reads explicit consent.
        PrivacyConsent.getInstance().initialize(mContext);
        MeldelixAdsImpressionTracker.getInstance().initialize(mAdsDelegate);

        // The same report service is used below for the ad quality, mediator and initialization
        // reports.
        AdReportService adReportService = mFactory.getConfiguration().getReportService();

        // The flag comes only from the ISAdQuality block of the network init assignment; otherwise
        // a not-attempted initialization is reported with the DisabledByNetworkInitEos code.
        if (isISAdQualityEnabled) {
            AdLog.d(LOG_TAG, "ISAdQuality - initializing");
            initializeAdQualitySDK("ISAdQuality", adReportService);
        } else {
            AdLog.d(LOG_TAG, "ISAdQuality - will not be initialized");
            adReportService.reportAqInitialized(AdQualityConstants.AQ_INIT_NOT_ATTEMPTED_DURATION, false,
                AdQualityInitErrorCode.DisabledByNetworkInitEos);
        }

        if (mOptions != null && mOptions.isDevelopmentModeEnabled()) {
            DevelopmentModeController.start();
        }

        // Prebidders are registered after PrebidConfiguration was set up in
        // onFetchAssignmentsComplete.
        registerAndInitializePrebidders();

        // With mediator type NONE, no mediator is created and the delegate is told that mediator
        // initialization finished successfully.
        initializeMediator(mContext, mAdsDelegate, adReportService, mMediatorContext);

        MeldelixMediationSettingsManager.getInstance().initialize(mContext);
        // Explicit consent is reported as an int from PrivacyConsent, right after the mediation
        // settings manager is initialized.
        adReportService.reportInitialized(
            PrivacyConsent.getInstance().isConsentExplicitlyYesAsInt()
        );

        // Also caches the experiment string that getEOSAssignments returns.
        reportInitializedDetails(adReportService);
        // Creation methods start passing assertStarted only from here; mInitializing is cleared
        // right after, so the state moves from initializing to started.
        mStarted.set(true);
        mInitializing.set(false);

        if (memoryThresholdEnabled) {
            AdLog.m(LOG_TAG, "Initializing ZADEAdsManager with MemoryThreshold Enabled", mContext);
        }

        // Enables rewards and sets "sendRequest" as the only optional feature in the zade user
        // context, then signals the delegate.
        mZadeContext.getUserContext().setRewardEnabled(true);

        final List<String> optionalFeatures = new ArrayList<>();
        optionalFeatures.add("sendRequest");
        mZadeContext.getUserContext().setOptionalFeatures(optionalFeatures);
        // The delegate gets its success signal only after the started flag is set, so it can
        // create ads at once.
        triggerSessionStartSuccessful();
        AdLog.d(LOG_TAG, "MeldelixAdsManager started with context: " + mContext + ", mediatorType: " + mMediatorContext.getMediatorType() + ", zadeContext: " + mZadeContext + ", factory: " + mFactory + ", delegate: " + mAdsDelegate + ", options: " + mOptions);
    }

    /**
     * Does nothing without a delegate; start() calls it once, after the started flag is set.
     */
    public void triggerSessionStartSuccessful() {
        if (mAdsDelegate != null) {
            mAdsDelegate.sessionStartSuccessful("zade", "Session start was successful!");
        }
    }

    /**
     * Returns true until a zade_config assignment sets it from its useBlockingUiThread variable.
     */
    public boolean useBlockingUiThread() {
        return mUseBlockingUiThread;
    }
}
