package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.prebid.PrebidContext;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.IntentHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base for ad slot controllers. It holds the slot's identity, its services and local targeting,
 * plus per-load reporting state. That state is read by getUnfulfilledMask and the reporting
 * keywords.
 */
public abstract class BaseAdSlotController {
    private static final String LOG_TAG = "BaseAdSlotController";

    private final Handler mHandler;
    private final Context mActivityContext;
    private final String mSlotName;
    private final LineItem.AdSlotType mSlotType;
    private final HashMap<String, AdService> mAdServiceMap;
    private final ClientConfigOptions mClientConfigOptions;

    private final AdTargetingParameters mLocalTargeting;
    private final AdRemoteService mRemoteService;
    private final AdReportService mReportService;
    private final AdConfiguration mConfiguration;

    protected final String mAppId;
    protected final int mClientId;

    private String mReportingAdSlotName;

    protected int mCreativesAttempted;
    protected long mLoadStartTime;
    protected long mLoadCompleteTime;
    protected String mLastProviderError;
    protected boolean mProviderFailed;
    protected boolean mClientTargetingFailed;

    protected PrebidContext mPrebidContext;

    private volatile BidfloorEvaluationExpressionVariables mBidfloorEvaluationExpressionVariablesSnapshot;

    /**
     * This is shared by every controller in the process. Keys are the concrete subclass's simple
     * name, so all slots of one subclass share one LoadedNetworks entry.
     */
    public static Map<String, LoadedNetworks> loadedNetworks = new ConcurrentHashMap<>();

    /**
     * Constructs a new <code>BaseAdSlotController</code> instance. This constructor is intended
     * for use within slots that have an associated Activity.
     *
     * @param activity   The associated Activity with this ad slot.
     * @param baseAdSlotControllerParameters The core object that interacts with all the services.
     */
    public BaseAdSlotController(Context activity, BaseAdSlotControllerParameters baseAdSlotControllerParameters) {
        // This runs before any field below is assigned and only needs getClass(). The get-then-put
        // is not atomic, so two controllers built at once can both put, and the later entry
        // replaces the earlier one.
        addLastLoadedNetworkForAdSlotType();
        // A subclass override of this runs before the subclass's own field initializers.
        setInternalAdParametersToInitial();
        mActivityContext = activity;
        mSlotName = baseAdSlotControllerParameters.mSlotName;
        mReportingAdSlotName = baseAdSlotControllerParameters.mSlotName;
        mSlotType = baseAdSlotControllerParameters.mSlotType;
        mRemoteService = baseAdSlotControllerParameters.mRemoteService;
        mReportService = baseAdSlotControllerParameters.mReportService;
        mLocalTargeting = new AdTargetingParameters();
        mConfiguration = baseAdSlotControllerParameters.mConfiguration;
        mClientConfigOptions = baseAdSlotControllerParameters.mClientConfigurationOptions;
        mAppId = baseAdSlotControllerParameters.mAppId;
        mClientId = baseAdSlotControllerParameters.mClientId;

        // Null and empty maps both become null, so forEachLifeCycleService treats them the same.
        // Otherwise the entries are copied, so later changes to the caller's map are not seen
        // here.
        if (baseAdSlotControllerParameters.mAdServiceMap != null && !baseAdSlotControllerParameters.mAdServiceMap.isEmpty()) {
            mAdServiceMap = new HashMap<>();
            mAdServiceMap.putAll(baseAdSlotControllerParameters.mAdServiceMap);
        } else {
            mAdServiceMap = null;
        }

        // Don't bother creating a handler if this is an MeldelixInGame ad slot
        if (mSlotType != LineItem.AdSlotType.MeldelixInGame) {
            // With a null activity this throws. That means the context-less constructor works only
            // for MeldelixInGame slots.
            mHandler = new Handler(activity.getMainLooper());
        } else {
            mHandler = null;
        }
    }

    /**
     * Passes a null context. Only MeldelixInGame slots get past the Handler setup, and later context
     * uses see null (no max CPM in the snapshot, null context for openURL).
     */
    public BaseAdSlotController(BaseAdSlotControllerParameters baseAdSlotControllerParameters) {
        this(null, baseAdSlotControllerParameters);
    }

    private void addLastLoadedNetworkForAdSlotType() {
        if (loadedNetworks.get(getClassName()) == null) {
            loadedNetworks.put(getClassName(), new LoadedNetworks());
        }
    }

    private String getClassName() {
        return getClass().getSimpleName();
    }

    /**
     * Adds the four demand.* keys. It then snapshots the same depth and CPM/bidfloor lists so that
     * reporting matches what was targeted.
     */
    protected void addDemandParametersToTargeting() {
        LineItem.AdSlotType adSlotType = this.getAdSlotType();
        List<Double> lnlc = MeldelixAdsImpressionTracker.getInstance().getLastNLoadedCpms(adSlotType);
        this.addTargetingParameter("demand.lnlcs", new AdTargetingValue(lnlc));

        int impressionDepth = MeldelixAdsImpressionTracker.getInstance().getImpressionDepth(adSlotType);
        this.addTargetingParameter("demand.impressionDepth", new AdTargetingValue(impressionDepth));

        this.addTargetingParameter("demand.dfEnabled", new AdTargetingValue(
                BidfloorEosParametersConfiguration.getInstance().isEnabledForCurrentMediatorType()));

        List<Double> lnlbs = MeldelixAdsImpressionTracker.getInstance().getLastNLoadedBidfloors(adSlotType);
        this.addTargetingParameter("demand.lnlbs", new AdTargetingValue(lnlbs));

        // The field is volatile so a snapshot built on one thread is visible to the reporting
        // reads. It stays null until this method first runs.
        mBidfloorEvaluationExpressionVariablesSnapshot =
                BidfloorEvaluationExpressionVariables.buildSnapshot(impressionDepth,
                                                                    lnlc,
                                                                    lnlbs,
                                                                    mActivityContext == null ? null : AdEngineClientStorage.getSharedStorage(mActivityContext).getMaxCpmForAdType(adSlotType));
    }

    /**
     * Adds a targeting parameter for the specified key.
     *
     * @param key   The key for the local targeting parameter.
     * @param value The value for the targeting parameter. This can be empty if
     *              you want to only add a single key as an <code>AdTargetParameterRule</code>
     */
    public void addTargetingParameter(String key, AdTargetingValue value) {
        mLocalTargeting.add(key, value);
    }

    protected void clearLastLoadedNetworkName() {
        LoadedNetworks loadedNetworks = BaseAdSlotController.loadedNetworks.get(getClassName());
        if (loadedNetworks != null) {
            loadedNetworks.clearLastLoadedNetworkName(this.getAdSlotName());
        }
    }

    /**
     * These keys are the contract with the reflected factory's instantiate call. The delegate
     * passed is this controller.
     */
    protected Map<String, Object> createUserInfoMap(LineItem ad) {
        // push parameters for factory to create creative adapter
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("CreativeAdapterFactoryAppID", mAppId);
        userInfo.put("CreativeAdapterFactoryAd", ad);
        userInfo.put("CreativeAdapterFactoryDelegate", this);
        userInfo.put("CreativeAdapterFactoryReportService", this.getReportService());
        userInfo.put("CreativeAdapterFactoryAdConfiguration", this.getConfiguration());
        userInfo.put("CreativeAdapterFactoryAdImpressionDetails", this.getLocalTargetingParameters());
        userInfo.put("CreativeAdapterFactoryClientConfigOptions", this.getClientConfigOptions());
        return userInfo;
    }

    /**
     * Only services implementing AdLifeCycleService get callbacks. Order follows HashMap
     * iteration, which is unspecified.
     */
    protected void forEachLifeCycleService(AdLifeCycleServiceAction adLifeCycleServiceAction) {
        // do nothing if we have no life cycle services
        if (mAdServiceMap == null) {
            return;
        }

        // iterate through all life cycle services calling the same action on each
        Collection<AdService> services = mAdServiceMap.values();
        for (AdService service : services) {
            if (service instanceof AdLifeCycleService) {
                adLifeCycleServiceAction.perform((AdLifeCycleService) service);
            }
        }
    }

    /**
     * @return The activity context associated with this ad slot controller.
     */
    public Context getActivityContext() {
        return mActivityContext;
    }

    protected LineItem getAd(AdSlotResult adSlotResult) {
        if (adSlotResult != null) {
            return adSlotResult.ad;
        } else {
            return null;
        }
    }

    public HashMap<String, AdService> getAdServiceMap() {
        return mAdServiceMap;
    }

    public String getAdSlotName() {
        return mSlotName;
    }

    public LineItem.AdSlotType getAdSlotType() {
        return mSlotType;
    }

    protected BidfloorEvaluationExpressionVariables getBidfloorEvaluationExpressionVariablesSnapshot() {
        return mBidfloorEvaluationExpressionVariablesSnapshot;
    }

    public ClientConfigOptions getClientConfigOptions() {
        return mClientConfigOptions;
    }

    public AdConfiguration getConfiguration() {
        return mConfiguration;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Precedence runs ad impression id, then result request id, then the caller's default, then a
     * fresh random UUID. The result is never null.
     */
    public String getImpressionId(AdSlotResult result, String defaultImpressionId) {
        String impressionId = null;

        if (result != null) {
            if (result.ad != null) {
                impressionId = result.ad.getImpressionId();
            }

            if (impressionId == null) {
                impressionId = result.requestId;
            }
        }

        if (impressionId != null) {
            return impressionId;
        } else if (defaultImpressionId != null) {
            return defaultImpressionId;
        } else {
            return UUID.randomUUID().toString();
        }
    }

    protected String getLastLoadedNetworkName() {
        LoadedNetworks loadedNetworks = BaseAdSlotController.loadedNetworks.get(getClassName());
        if (loadedNetworks != null) {
            return loadedNetworks.getLastLoadedNetworkName();
        }
        return null;
    }

    public AdTargetingParameters getLocalTargetingParameters() {
        return mLocalTargeting;
    }

    public AdRemoteService getRemoteService() {
        return mRemoteService;
    }

    public AdReportService getReportService() {
        return mReportService;
    }

    public String getReportingAdSlotName() {
        return mReportingAdSlotName;
    }

    protected String getTargetingKeywordsForReporting(CreativeAdapter ca) {
        // The snapshot is null if addDemandParametersToTargeting has not run. mCreativesAttempted
        // is whatever the current load has counted.
        return ca.getTargetingKeywordsString(new AuctionReportContext(getBidfloorEvaluationExpressionVariablesSnapshot(), mCreativesAttempted));
    }

    protected String getUnfulfilledMask(AdSlotResult result) {
        AdEvent.UnfulfilledBitmask uBitmask;
        // Server-supplied causes are kept. A null result or an empty server mask starts from an
        // empty bitmask.
        if (result != null && !TextUtils.isEmpty(result.serverUnfulfilledBitmask)) {
            uBitmask = new AdEvent.UnfulfilledBitmask(result.serverUnfulfilledBitmask);
        } else {
            uBitmask = new AdEvent.UnfulfilledBitmask();
        }

        // 28: client targeting failed, 29: provider failed
        if (mClientTargetingFailed) {
            uBitmask.addCauseCode(28);
        }
        if (mProviderFailed) {
            uBitmask.addCauseCode(29);
        }
        return uBitmask.getBitmask();
    }

    protected boolean isClientTargetingValid(LineItem ad) {
        //  if there no client targeting specified then it's true
        if (!ad.hasClientTargeting()) {
            return true;
        }

        // if there is client targeting then evaluate it against the targeting parameters
        HashMap<String, Object> map = new HashMap<>();
        // Evaluation works on a flat copy, so it cannot change the stored targeting.
        mLocalTargeting.addToMap(map);
        return ad.getClientTargeting().evaluate(map);
    }

    protected void onBeforeDestroy(final CreativeAdapter creativeAdapter) {
        forEachLifeCycleService(new AdLifeCycleServiceAction() {
            @Override
            public void perform(AdLifeCycleService service) {
                service.onBeforeDestroy(creativeAdapter);
            }
        });
    }

    protected void onBeforeReuse(final CreativeAdapter creativeAdapter) {
        forEachLifeCycleService(new AdLifeCycleServiceAction() {
            @Override
            public void perform(AdLifeCycleService service) {
                service.onBeforeReuse(creativeAdapter);
            }
        });
    }

    protected void onBeforeShow(final CreativeAdapter creativeAdapter, final AdContainer adContainer) {
        forEachLifeCycleService(new AdLifeCycleServiceAction() {
            @Override
            public void perform(AdLifeCycleService service) {
                service.onBeforeShow(creativeAdapter, adContainer);
            }
        });
    }

    protected void onCreatedCreativeAdapter(final CreativeAdapter creativeAdapter) {
        forEachLifeCycleService(new AdLifeCycleServiceAction() {
            @Override
            public void perform(AdLifeCycleService service) {
                service.onCreatedCreativeAdapter(mActivityContext, creativeAdapter);
            }
        });
    }

    /**
     * This method is called by the <code>CreativeAdapter</code> when the view has been created. This
     * allows for the view to be optionally handled by one or more <code>Service</code>.
     *
     * @param view            The view being created.
     * @param creativeAdapter The <code>CreativeAdapter</code> associated with the <code>view</code>
     */
    public void onCreatedView(final View view, final CreativeAdapter creativeAdapter) {
        forEachLifeCycleService(new AdLifeCycleServiceAction() {
            @Override
            public void perform(AdLifeCycleService service) {
                service.onCreatedView(view, creativeAdapter);
            }
        });
    }

    /**
     * @return false. Only full screen ads are allowed to open ads.
     */
    public boolean openFullscreenAd() {
        return false;
    }

    /**
     * Launches an external browser with the given URL.
     *
     * @param uri The full URL to launch the browser with.
     */
    public boolean openURL(String uri) {
        // mActivityContext is null for controllers built without a context.
        return IntentHelper.launchBrowser(mActivityContext, uri);
    }

    /**
     * Removes all local targeting parameters for this ad slot.
     */
    public void removeAllTargetingParameters() {
        mLocalTargeting.removeAll();
    }

    /**
     * Removes the targeting parameter for the given key.
     *
     * @param key The key used to remove the associated targeting parameter.
     */
    public void removeTargetingParameter(String key) {
        mLocalTargeting.remove(key);
    }

    /**
     * Resets the reporting slot name back to the slot name
     */
    public void resetReportingAdSlotName() {
        mReportingAdSlotName = mSlotName;
    }

    /**
     * Sets reporting ad parameters to initial state
     */
    protected void setInternalAdParametersToInitial() {
        // Clears the counters and failure flags that the unfulfilled mask and reporting read.
        mCreativesAttempted = 0;
        mLoadCompleteTime = 0;
        mProviderFailed = false;
        mClientTargetingFailed = false;
        mLoadStartTime = 0;
        mLastProviderError = null;
    }

    protected void setLastLoadedNetworkName(String networkName) {
        LoadedNetworks loadedNetworks = BaseAdSlotController.loadedNetworks.get(getClassName());
        if (loadedNetworks != null) {
            loadedNetworks.setLastLoadedNetworkName(networkName, this.getAdSlotName());
        }
    }

    /**
     * Overrides the ad slot name used for reporting.
     *
     * @param reportingAdSlotName The name to report this ad slot under.
     */
    public void setReportingAdSlotName(String reportingAdSlotName) {
        mReportingAdSlotName = reportingAdSlotName;
    }

    /**
     * Returns null when the provider id is missing, no factory class is mapped, the class cannot
     * be loaded, or instantiate does not return a CreativeAdapter. The factory must expose a
     * static instantiate(CreativeAdapterType, Map).
     */
    protected CreativeAdapter thirdPartyCreativeHandler(LineItem ad, CreativeAdapterType type) {
        String classProviderId = ad.getProviderId();

        if (classProviderId == null) {
            AdLog.e(LOG_TAG, "createCreativeAdapter provider is null.");
            return null;
        }

        String creativeFactoryClassName = CreativeAdapterFactory.getCreativeAdapterFactoryClassName(MediatorType.findByStringValue(classProviderId));

        if (creativeFactoryClassName == null) {
            return null;
        }

        Class creativeAdapterFactoryClass = ReflectionClass.load(creativeFactoryClassName);

        if (creativeAdapterFactoryClass == null) {
            AdLog.e(LOG_TAG, "CreativeAdapterFactoryClass loaded through reflection is null.");
            return null;
        }

        // instantiate instance method pushing the parameters
        Class[] paramsSignature = new Class[]{CreativeAdapterType.class, Map.class};
        ReflectionMethod adapterCreatingInstantiateMethod;
        try {
            // initialize reflection for "instantiate(CreativeAdapterType.class, Map.class)" call
            adapterCreatingInstantiateMethod = new ReflectionMethod(creativeAdapterFactoryClass, "instantiate", paramsSignature);
            // static method, so no target instance is passed
            Object caObjectResult = adapterCreatingInstantiateMethod.invokeObject(null, new Object[]{type, createUserInfoMap(ad)});

            if (caObjectResult instanceof CreativeAdapter) {
                return (CreativeAdapter) caObjectResult;
            } else {
                AdLog.e(LOG_TAG, "CreativeAdapterObject loaded through reflection is not an instance of CreativeAdapter. (Likely null)");
            }
        } catch (NoSuchMethodException e) {
            AdLog.e(LOG_TAG, "Failed to perform reflection inside createCreativeAdapter with message: " + e.toString());
        }

        return null;
    }

    protected AdValidation validateAdModel(LineItem ad) {
        AdValidation validation = new AdValidation();

        // A line item id of 0 or missing content counts as no ad. A null errorMessage means the ad
        // passed.
        if (ad != null && ad.getLineItemId() != 0 && ad.hasAdContent()) {
            // make sure ad slot types match
            if (ad.getAdSlotType() != mSlotType) {
                validation.errorMessage = "wrong ad slot type";
            }
        } else {
            validation.errorMessage = "selectAds did not return an ad";
        }

        return validation;
    }
}
