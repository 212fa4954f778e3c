// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), written from its callers in this project.
package com.applovin.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.applovin.mediation.MaxMediatedNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The SDK: one per process. It starts with an SDK key and opens the mediation debugger. */
public final class AppLovinSdk {
    public static final String VERSION = "13.0.1";
    private static final String TAG = "AppLovinSdk";

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private Context context;
    private AppLovinSdkInitializationConfiguration initializationConfiguration;
    private AppLovinSdkConfiguration configuration;
    private final List<SdkInitializationListener> pendingListeners = new ArrayList<>();

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        if (context != null) {
            instance.context = context;
            com.applovin.impl.StandInMaxNetwork.setContext(context);
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public boolean isInitialized() {
        return configuration != null;
    }

    public AppLovinSdkInitializationConfiguration getInitializationConfiguration() {
        return initializationConfiguration;
    }

    /**
     * Starts the SDK. Without an SDK key it does not start (the listener is not called). Once
     * started, a later call answers at once with the same configuration.
     */
    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        if (config == null || config.getSdkKey() == null || config.getSdkKey().trim().isEmpty()) {
            Log.e(TAG, "Unable to initialize AppLovin SDK: no SDK key specified");
            return;
        }
        if (initializationConfiguration != null && !initializationConfiguration.getSdkKey().equals(config.getSdkKey())) {
            Log.w(TAG, "AppLovin SDK already initialized with another SDK key");
        }
        if (initializationConfiguration == null) {
            initializationConfiguration = config;
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (configuration != null) {
            if (listener != null) main.post(() -> listener.onSdkInitialized(configuration));
            return;
        }
        if (listener != null) pendingListeners.add(listener);
        main.post(() -> {
            if (configuration == null) {
                // The country comes from the device locale in this stub, unlike MAX, which takes
                // the country code from its server's answer when the SDK starts.
                Locale locale = context != null ? context.getResources().getConfiguration().getLocales().get(0) : Locale.getDefault();
                configuration = new AppLovinSdkConfiguration(locale.getCountry().toUpperCase(Locale.ROOT));
                if (settings.isVerboseLoggingEnabled()) {
                    Log.i(TAG, "AppLovin SDK " + VERSION + " initialized, provider " + initializationConfiguration.getMediationProvider()
                            + ", extra parameters " + settings.getExtraParameters());
                }
            }
            List<SdkInitializationListener> listeners = new ArrayList<>(pendingListeners);
            pendingListeners.clear();
            for (SdkInitializationListener l : listeners) {
                l.onSdkInitialized(configuration);
            }
        });
    }

    /** The mediated networks whose adapters the app bundles: the stand-in bundles none. */
    public List<MaxMediatedNetworkInfo> getAvailableMediatedNetworks() {
        return Collections.emptyList();
    }

    /** Opens the mediation debugger over the current activity, once the SDK has started. */
    public void showMediationDebugger() {
        if (!isInitialized()) {
            Log.e(TAG, "Unable to show mediation debugger: the SDK is not initialized");
            return;
        }
        if (!(context instanceof Activity)) {
            Log.e(TAG, "Unable to show mediation debugger: no activity");
            return;
        }
        // This stub shows a plain dialog of text lines, and only when the context is an Activity,
        // unlike MAX, whose mediation debugger opens its own screen that lists the mediated
        // networks and adapters.
        Dialog dialog = new Dialog(context);
        dialog.setTitle("MAX Mediation Debugger");
        TextView text = new TextView(context);
        text.setText("AppLovin SDK " + VERSION + "\nSDK key: " + initializationConfiguration.getSdkKey()
                + "\nCountry: " + configuration.getCountryCode()
                + "\nNetworks: " + getAvailableMediatedNetworks().size()
                + "\nUser consent: " + AppLovinPrivacySettings.hasUserConsent(context)
                + "\nDo not sell: " + AppLovinPrivacySettings.isDoNotSell(context));
        dialog.setContentView(text);
        dialog.show();
    }
}
