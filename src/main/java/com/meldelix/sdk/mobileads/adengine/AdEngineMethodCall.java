/*
 * Base class for ad-engine API calls. It builds the JSON request body from three parts: a
 * "context" object describing the device, network, locale, advertising identity and client
 * storage; a "misc" object with the client id and an optional app load id; and top-level flags for
 * output format, URL override and debug mode. getParameters calls getContext and getMisc, and
 * subclasses may override either one to add fields. Context values set by callers are written in
 * last, after every collected value. After execution, postExecute passes the result's storage
 * updates and mRequestContext to the shared client storage; this class never assigns
 * mRequestContext, so it stays null unless a subclass sets it.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.meldelix.sdk.mobileads.googleplayservices.GooglePlayServicesProxy;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.MemoryUtils;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdEngineMethodCall<Result extends AdEngineResult> extends ApiCall<Result> {
    static final String LOG_TAG = AdEngineMethodCall.class.getSimpleName();

    // Plugin
    public interface AdEnginePlugin {
        /**
         * Plugin names passed to the ApiCall constructor, which select which ad-engine deployment
         * handles the call.
         */
        String PRODUCTION = "adEngine";
        String STAGING = "adEngine-staging";
    }
    /**
     * Starting value of PLUGIN; it is not final, so it can differ from PRODUCTION.
     */
    static String DEFAULT_PLUGIN = AdEnginePlugin.PRODUCTION;
    /**
     * Read once in each constructor, so a call keeps the plugin it was built with even if this
     * field changes later.
     */
    private static String PLUGIN = DEFAULT_PLUGIN;
    public static void setPluginName(final String newPluginName) {
        // A null name is ignored and the current plugin stays in place.
        if (newPluginName != null) {
            PLUGIN = newPluginName;
        }
    }

    // MethodCall parameters and values
    interface AdEngineParameter {
        /**
         * Top-level request keys; Context and Misc hold nested objects, and the rest are plain
         * values or flags.
         */
        String Context = "context";
        String Misc = "misc";
        String OutputFormat = "outputFormat";
        String AdEngineURLOverride = "adEngineUrlOverride";
        String DebugMode = "debugMode";
        String ClientId = "clientId";
        String AppLoadId = "appLoadId";
    }

    interface AdEngineValue {
        interface ClientType {
            String MobileNative = "MobileNative";
        }

        interface OutputFormat {
            String JSON = "json";
        }

        interface Os {
            String Android = "Android";
        }

        interface ConnectionType {
            String NoConnection = "DISCONNECTED";
            String Wifi = "WIFI";
            String Mobile = "MOBILE";
        }
    }

    // Context parameters
    public interface AdEngineContextParameter {
        /**
         * Public context keys that callers can fill through setContextParameter or
         * copyContextParameters.
         */
        String AppNetworkUserId = "alternateUserId.appNetworkUserId";
        String AppVersion = "appClient.appVersion";
        String FacebookId = "alternateUserId.facebookId";
        String FacebookToken = "alternateUserToken.facebookToken";
        String GwfId = "alternateUserId.gwfId";
        String GwfToken = "alternateUserToken.gwfToken";
        String ZLiveId = "alternateUserId.zLiveId";
        String ZLiveToken = "alternateUserToken.zliveToken";
    }

    /**
     * Context keys that getContext and the add*Info helpers fill from the device; dotted names are
     * sent as flat keys, not as nested objects.
     */
    interface AdEngineInternalContextParameter {
        String ClientVersion = "client.version";
        String ClientType = "client.type";
        String ClientStorage = "clientStorage";
        String MraidVersion = "client.mraidVersion";

        String DeviceAdvertisingIdentifier = "device.idfa";
        String LimitedAdTracking = "device.limitedAdTracking";
        String TotalDeviceRAMBytes = "device.ramBytes";
        String AndroidId = "device.androidId";
        String Os = "device.os";
        String OsVersion = "device.osVersion";
        String Manufacturer = "device.manufacturer";
        String Model = "device.model";
        String Carrier = "device.carrier";
        String PhoneType = "device.phoneType";
        String ConnectionSubTypeId = "device.connectionSubTypeId";
        String Connection = "device.connection";
        String Locale = "device.locale";
        String ScreenResolution = "device.screenResolution";
        String ScreenDensity = "device.screenDensity";
        String UtcOffset = "client.utcOffset";

        // Based on Android screenLayout bits mask
        String LayoutSize = "device.layoutSize"; // Value -1 is unknown. Otherwise fit to screenLayout size bit mask and interpret as 'screenSize'

        String CountryCode = "geo.countryCode";
    }

    /**
     * Logged by addDisplayMetrics when reading the screen layout throws.
     */
    static final String SCREEN_LAYOUT_ERROR_MESSAGE = "Exception getting screenLayout size";

    // Instance variables
    protected final Context mApplicationContext;
    /**
     * Passed to AdEngineClientStorage.update in postExecute; subclasses must assign it before
     * calling that method, otherwise null is passed.
     */
    protected Map<String, Object> mRequestContext;
    private final int mClientId;
    private String mAdEngineURLOverride = null;
    private boolean mDebugMode = false;
    /**
     * Holds the caller's context values until every getContext call merges them over the collected
     * device data.
     */
    private final JSONObjectBuilder mContextOverrides;

    public AdEngineMethodCall(final Context applicationContext, final String methodName, final int clientId) {
        super(PLUGIN, methodName);
        // Keeps only the application-wide context, so an Activity passed in is not retained by the
        // call.
        mApplicationContext = applicationContext.getApplicationContext();
        mClientId = clientId;
        mContextOverrides = new JSONObjectBuilder();
    }

    public int getClientId() {
        return mClientId;
    }

    public String getAdEngineURLOverride() {
        return mAdEngineURLOverride;
    }

    public void setAdEngineURLOverride(final String url) {
        mAdEngineURLOverride = url;
    }

    // Context overrides

    public void setContextParameter(final String key, final int value) {
        mContextOverrides.put(key, value);
    }

    public void setContextParameter(final String key, final List<String> value) {
        // The list is wrapped in a JSONArray before it is stored, so the override is sent as a
        // JSON array.
        mContextOverrides.put(key, new JSONArray(value));
    }

    public void setContextParameter(final String key, final JSONArray value) {
        mContextOverrides.put(key, value);
    }

    public void setContextParameter(final String key, final String value) {
        mContextOverrides.put(key, value);
    }

    public void setContextParameter(final String key, final JSONObject value) {
        mContextOverrides.put(key, value);
    }

    public void setContextParameter(final String key, final boolean value) {
        mContextOverrides.put(key, value);
    }

    public void copyContextParameters(final JSONObject parameters) {
        // Bulk form of setContextParameter that adds every entry of the given object to the
        // overrides.
        mContextOverrides.copyFrom(parameters);
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    public void setDebugMode(final boolean isDebugMode) {
        mDebugMode = isDebugMode;
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        // The context is gathered fresh on each call, so network, locale and storage values
        // reflect the moment the request is built.
        final JSONObject parameters = new JSONObject();
        final JSONObject context = getContext();
        final JSONObject misc = getMisc();

        parameters.put(AdEngineParameter.Context, context);
        parameters.put(AdEngineParameter.Misc, misc);
        parameters.put(AdEngineParameter.OutputFormat, AdEngineValue.OutputFormat.JSON);

        // Both null and empty strings count as no override, and the key is then left out.
        if (!TextUtils.isEmpty(mAdEngineURLOverride)) {
            parameters.put(AdEngineParameter.AdEngineURLOverride, mAdEngineURLOverride);
        }
        // The debug flag is only ever sent as true; when it is off, the key is absent rather than
        // false.
        if (mDebugMode) {
            parameters.put(AdEngineParameter.DebugMode, mDebugMode);
        }

        return parameters;
    }

    // -----------------------
    //    Other methods
    // -----------------------
    protected void addConnectionInfo(final JSONObject parameters) throws JSONException {
        final ConnectivityManager connectivityManager = (ConnectivityManager)mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which the next branch
        // reports as DISCONNECTED.
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            parameters.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.NoConnection);
        } else {
            final int networkInfoType = networkInfo.getType();
            if (networkInfoType == ConnectivityManager.TYPE_MOBILE) {
                parameters.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.Mobile);
                // The subtype id is sent only for mobile connections, as a decimal string such as
                // "13".
                parameters.put(AdEngineInternalContextParameter.ConnectionSubTypeId, String.valueOf(networkInfo.getSubtype()));
            } else if (networkInfoType == ConnectivityManager.TYPE_WIFI) {
                parameters.put(AdEngineInternalContextParameter.Connection, AdEngineValue.ConnectionType.Wifi);
            } else {
                // Other network types send their own type name, such as "ETHERNET", upper-cased
                // with Locale.US so the device language cannot change the letters.
                parameters.put(AdEngineInternalContextParameter.Connection, networkInfo.getTypeName().toUpperCase(Locale.US));
            }
        }
    }

    /** Add the locally available device information to the provided parameters */
    protected void addDeviceInfo(final JSONObject parameters) throws JSONException {
        parameters.put(AdEngineInternalContextParameter.Os, AdEngineValue.Os.Android);
        parameters.put(AdEngineInternalContextParameter.OsVersion, android.os.Build.VERSION.RELEASE);
        parameters.put(AdEngineInternalContextParameter.Manufacturer, android.os.Build.MANUFACTURER);
        parameters.put(AdEngineInternalContextParameter.Model, android.os.Build.MODEL);
        // Total RAM in bytes, as reported by MemoryUtils for this context.
        parameters.put(AdEngineInternalContextParameter.TotalDeviceRAMBytes, MemoryUtils.getTotalMemory(mApplicationContext));
    }

    /** Add the locally available display metrics to the provided parameters */
    protected void addDisplayMetrics(final JSONObject parameters) throws JSONException {
        final WindowManager windowManager = (WindowManager) mApplicationContext.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // Sent as width x height in pixels, for example "1080x1920"; the numbers follow the
        // current orientation.
        parameters.put(AdEngineInternalContextParameter.ScreenResolution, dm.widthPixels + "x" + dm.heightPixels);
        parameters.put(AdEngineInternalContextParameter.ScreenDensity, Integer.toString(dm.densityDpi));
        int screenSize;
        try {
            final int screenLayout = mApplicationContext.getResources().getConfiguration().screenLayout;
            // The mask keeps only the size bits: small is 1, normal 2, large 3, xlarge 4, and 0
            // means undefined.
            screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        } catch (Exception exception) {
            // -1 marks a failed read, which is kept apart from the 0 that Android uses for an
            // undefined size.
            screenSize = -1;
            Log.e(LOG_TAG, SCREEN_LAYOUT_ERROR_MESSAGE, exception);
        }
        parameters.put(AdEngineInternalContextParameter.LayoutSize, Integer.toString(screenSize));
    }

    /** Add the current locale to the provided parameters */
    protected void addLocaleInfo(final JSONObject parameters) throws JSONException {
        parameters.put(AdEngineInternalContextParameter.Locale, Locale.getDefault().toString());
        parameters.put(AdEngineInternalContextParameter.CountryCode, Locale.getDefault().getCountry());
        // getOffset gives milliseconds for the current instant, so daylight saving is included;
        // UTC+5:30 is 19,800,000 ms / 60000 = 330 minutes.
        parameters.put(AdEngineInternalContextParameter.UtcOffset, (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000L));
    }

    /** Add the locally available telephony information to the provided parameters */
    protected void addTelephonyInfo(final JSONObject parameters) throws JSONException {
        final TelephonyManager telephonyManager = (TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, the carrier and phone type are left out of the context and
        // no error is raised.
        if (telephonyManager == null)
            return;

        parameters.put(AdEngineInternalContextParameter.Carrier, telephonyManager.getNetworkOperatorName());
        // The phone type is sent as TelephonyManager's integer constant rather than as a name.
        parameters.put("device.phoneType", telephonyManager.getPhoneType());
    }

    protected JSONObject getContext() throws JSONException {
        final JSONObject context = new JSONObject();
        // Client version and MRAID version are fixed strings sent with every request.
        context.put(AdEngineInternalContextParameter.ClientVersion, "14.5.0");
        context.put(AdEngineInternalContextParameter.ClientType, AdEngineValue.ClientType.MobileNative);
        // A snapshot of shared client storage as JSON; SelectAdsCall later adds CPM entries to
        // this same nested object.
        context.put(AdEngineInternalContextParameter.ClientStorage, AdEngineClientStorage.getSharedStorage(mApplicationContext).getValuesAsJSON());
        context.put(AdEngineInternalContextParameter.MraidVersion, "1.0");

        final GooglePlayServicesProxy gplay = GooglePlayServicesProxy.getInstance();
        try {
            // Advertising info must be loaded before getAdId is read; if the Play Services classes
            // are missing, the whole getParameters call fails with IllegalStateException instead
            // of sending a request with no identity.
            gplay.loadAdvertisingInfo(mApplicationContext);
        }
        catch (final ClassNotFoundException classNotFoundException) {
            throw new IllegalStateException("GooglePlayServices SDK is missing!", classNotFoundException);
        }

        final String advertisingId = gplay.getAdId();
        // Only one identifier is sent: the advertising id with its limited-tracking flag when it
        // is available, and otherwise the Settings.Secure ANDROID_ID.
        if (advertisingId != null) {
            context.put(AdEngineInternalContextParameter.DeviceAdvertisingIdentifier, advertisingId);
            context.put(AdEngineInternalContextParameter.LimitedAdTracking, gplay.getLimitedAdTracking());
        } else {
            String androidId = Settings.Secure.getString(mApplicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            context.put(AdEngineInternalContextParameter.AndroidId, androidId);
        }

        // Each helper writes into the same context object; because overrides are copied after
        // them, a caller can replace any collected field.
        addConnectionInfo(context);
        addDeviceInfo(context);
        addDisplayMetrics(context);
        addLocaleInfo(context);
        addTelephonyInfo(context);

        // Applied last, so caller overrides follow every collected value and any subclass
        // additions come after them.
        mContextOverrides.copyTo(context);
        return context;
    }

    protected JSONObject getMisc() throws JSONException {
        final JSONObject misc = new JSONObject();
        // misc always carries the client id given to the constructor.
        misc.put(AdEngineParameter.ClientId, mClientId);
        Long appLoadId = ZadeAppLoadId.INSTANCE.get();
        // The app load id is only sent once the shared holder has a value.
        if (appLoadId != null) {
            misc.put(AdEngineParameter.AppLoadId, appLoadId);
        }
        return misc;
    }

    @Override
    protected void postExecute(final AdEngineResult result) {
        // Update client data storage with result storage updates.
        final AdEngineClientStorage clientStorage = AdEngineClientStorage.getSharedStorage(mApplicationContext);
        // Subclasses that need a request context must set mRequestContext before this line runs,
        // as SelectAdsCall does.
        clientStorage.update(result.getClientStorageUpdates(), mRequestContext);
    }
}
