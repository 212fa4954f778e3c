package com.meldelix.sdk.mobileads.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.meldelix.sdk.mobileads.adengine.SelectAdsCall;
import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.service.ApiToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class will allow for check queries and store the configuration in the Shared Prefs.
 */
public class ConfigHelper {
    private static final String LOG_TAG = "ConfigHelper";
    public static final String CONFIG_SHARED_PREFS = "ConfigHelperPrefs";
    public static final String XPROMO_CONFIG_AD_SLOT = "ZAP_MAD_XPROMO_CONFIGURATION";
    public static final String XPROMO_CONFIG_LAST_UPDATE = "xPromoMappingsLastUpdate";

    public static final String XPROMO_GAMES_TO_CHECK_KEY = "xPromoMeldelixAppIds";
    public static final String XPROMO_CONFIG_GAMES_KEY = "launchMappings";

    // set at every 24h
    public static final long refreshInterval = 86400000L;

    /**
     * Check the config and get latest if needed
     */
    public static void checkConfigWithToken(Context context, ApiToken token, int pageBucket) {
        // The method will only do something if we have currently the reference ZAP Standalone
        // AAR.
        if (isZAPCoreStandalone(context) && shouldRefreshConfig(context)) {
            // Fetches only when DefaultAdConfiguration is absent and the stored timestamp is
            // missing or at least one day old.
            fetchConfigWithToken(context, token, pageBucket);
        }
    }

    /**
     * Requests the xpromo config ad slot and stores its launch mappings in the Shared Prefs.
     */
    private static void fetchConfigWithToken(final Context context, ApiToken token,
                    int pageBucket) {
        // get the slot (our special ad slot!)
        List<String> adSlots = new ArrayList<String>();
        // The config is requested as an ordinary ad slot, and the first ad content's payload
        // carries its JSON.
        adSlots.add(XPROMO_CONFIG_AD_SLOT);

        // fetch the config
        SelectAdsCall selectAds = new SelectAdsCall(context, adSlots, pageBucket);
        selectAds.setToken(token);

        // execute
        selectAds.execute(new CompletionBlock<SelectAdsResult>() {
            @Override
            public void onComplete(SelectAdsResult obj) {
                // A missing slot gives null here, which the check below drops.
                AdSlotResult result = (AdSlotResult) obj.getAds().get(XPROMO_CONFIG_AD_SLOT);

                // validate
                if (result == null || result.ad == null
                                || result.ad.getFirstAdContent() == null
                                || result.ad.getFirstAdContent().getPayload() == null) {
                    // Any missing link leaves the stored mappings and timestamp untouched, so the
                    // next check fetches again.
                    return;
                }
                // get the ad
                LineItem xpromoConfig = result.ad;

                try {
                    // ad content to json
                    JSONObject rootJson = new JSONObject(
                                    xpromoConfig.getFirstAdContent().getPayload());
                    // Without launchMappings nothing is written and the timestamp stays old, so
                    // the fetch repeats on the next check.
                    if (rootJson.has(XPROMO_CONFIG_GAMES_KEY)) {
                        JSONObject gameMappingsJson = rootJson
                                        .optJSONObject(XPROMO_CONFIG_GAMES_KEY);

                        // save it locally
                        final SharedPreferences prefs = context.getSharedPreferences(
                                        CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);

                        long now = System.currentTimeMillis();
                        synchronized (this) {
                            // clear and put
                            SharedPreferences.Editor edit = prefs.edit();
                            // clear() removes every key in this prefs file, including the previous
                            // timestamp, before the new mappings and time are written together.
                            edit.clear();
                            edit.putString(XPROMO_GAMES_TO_CHECK_KEY,
                                            gameMappingsJson.toString());
                            edit.putLong(XPROMO_CONFIG_LAST_UPDATE, now);
                            // commit() writes synchronously on the callback's thread; its boolean
                            // result is not checked.
                            edit.commit();
                        }
                    }

                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Unable to create JSON from config payload", e);
                }

            }
        });

    }

    /**
     * Method will return whether the app currently has reference to the ZAP Core AAR or Standalone
     * AAR
     */
    public static boolean isZAPCoreStandalone(Context context) {
        try {
            // Passing false loads the class without running its static initializer, because only
            // its presence matters. Present means the Core AAR, so false is returned.
            Class.forName("com.meldelix.sdk.mobileads.DefaultAdConfiguration", false,
                            context.getClassLoader());
        } catch (ClassNotFoundException e) {
            return true;
        }
        return false;
    }

    /**
     * Check the SharedPrefs for the timestamp of the last update.
     */
    private static boolean shouldRefreshConfig(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(CONFIG_SHARED_PREFS,
                        Context.MODE_PRIVATE);

        // A stored 0, or no value at all after clear(), means the config was never saved and
        // forces a refresh.
        long currentLastUpdate = prefs.getLong(XPROMO_CONFIG_LAST_UPDATE, 0);
        if (currentLastUpdate == 0) {
            return true;
        }

        // refreshInterval is 86400000 ms = 24 × 60 × 60 × 1000, one day. If the clock moves
        // backwards the difference is negative, so no refresh happens until it catches up.
        return (System.currentTimeMillis() - currentLastUpdate >= refreshInterval);
    }

    /**
     * Returns the ids of the stored XPromo games that are installed on the device.
     */
    public static List<Long> getXPromoInstalledGames(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(CONFIG_SHARED_PREFS,
                        Context.MODE_PRIVATE);

        List<Long> installedGames = new ArrayList<Long>();
        try {
            // The "{}" default parses to an empty object, so with no stored config this returns an
            // empty list instead of throwing.
            installedGames.addAll(getInstalledXPromoGames(context,
                            new JSONObject(prefs.getString(XPROMO_GAMES_TO_CHECK_KEY, "{}"))));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to create JSON from stored XPromo Games", e);
        }
        return installedGames;
    }

    /**
     * Given a list of XPromo Install Mappings, returns the ids that are currently installed on the
     * device
     */
    public static List<Long> getInstalledXPromoGames(Context context,
                    JSONObject mappingsJSONObject) {
        if (mappingsJSONObject == null) {
            return new ArrayList<Long>();
        }

        final Map<String, Long> gameMappings = new HashMap<String, Long>();
        try {
            // get the keys
            Iterator<String> keys = mappingsJSONObject.keys();

            while (keys.hasNext()) {
                // Keys are game ids and values are package names. The map is keyed by package
                // name, so when two ids share a package, the last one read wins.
                String nextKey = keys.next();

                // game prefix is the key, and the android package is the value of the json object
                // e.g. "1111111": "com.example.game"
                // 1111111 is the gamePrefix
                // com.example.game is the packageName
                String androidPackageName = mappingsJSONObject.getString(nextKey);

                // add to list
                gameMappings.put(androidPackageName, Long.valueOf(nextKey));
            }
        } catch (Exception e) {
            // A non-numeric key throws in Long.valueOf and ends the loop here. Mappings read
            // before it are still used.
            Log.e(LOG_TAG, "Unable to create mappings. ", e);
        }

        if (gameMappings.isEmpty()) {
            return new ArrayList<Long>();
        }

        // get all the games installed on the Android package names
        List<String> installedAppPackageNames = getInstalledApplications(context,
                        gameMappings.keySet());

        // empty?
        if (installedAppPackageNames.isEmpty()) {
            return new ArrayList<Long>();
        }

        // update
        List<Long> installedGames = new ArrayList<Long>();
        Iterator<String> iter = installedAppPackageNames.iterator();
        while (iter.hasNext()) {
            // Every name came from gameMappings' key set, so get finds an id. The order follows
            // the installed-apps list, not the JSON.
            installedGames.add(gameMappings.get(iter.next()));
        }

        return installedGames;
    }

    /**
     * Method will return a list of Games that are installed on the device given a list of package
     */
    public static List<String> getInstalledApplications(Context context,
                    Set<String> androidPackageToCheck) {
        List<String> installedApps = new ArrayList<String>();

        try {
            // get list of all the apps installed on the device
            List<ApplicationInfo> packages = context.getPackageManager()
                            .getInstalledApplications(0);

            for (ApplicationInfo packageInfo : packages) {
                // System apps are left out even when they appear in the mappings. Only non-system
                // packages named in the set are kept.
                if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM &&
                                androidPackageToCheck.contains(packageInfo.packageName)) {
                    installedApps.add(packageInfo.packageName);
                }
            }
        } catch (Exception e) {
            // Any failure returns the matches collected so far, possibly none.
            Log.w(LOG_TAG, "Unable to retrieve installed applications.", e);
        }
        return installedApps;
    }

}
