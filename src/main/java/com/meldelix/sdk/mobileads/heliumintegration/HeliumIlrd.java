/*
 * Keeps one process-wide observer, registered with HeliumSdk once when the class initialises, that
 * routes each impression-level revenue callback to the adapter subscribed under that impression's
 * placement ID. Adapters subscribe and unsubscribe by placement key, and the concurrent map lets
 * SDK callbacks and subscription changes happen on different threads. An impression for a key with
 * no subscriber is only logged.
 */
package com.meldelix.sdk.mobileads.heliumintegration;

import com.chartboost.heliumsdk.HeliumIlrdObserver;
import com.chartboost.heliumsdk.HeliumImpressionData;
import com.chartboost.heliumsdk.HeliumSdk;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Helium ILRD Singleton
 */
public class HeliumIlrd implements HeliumIlrdObserver {
    private static final String LOG_TAG = HeliumIlrd.class.getSimpleName();
    // singleton instance
    private static final HeliumIlrd instance;

    // map placement name
    private ConcurrentHashMap<String, BaseHeliumCreativeAdapter> subscriberMap;

    static {
        instance = new HeliumIlrd();
    }

    private HeliumIlrd() {
        subscriberMap = new ConcurrentHashMap<>();
        // Registration happens in the private constructor, which the static initialiser runs only
        // once.
        HeliumSdk.subscribeIlrd(this);
    }

    public static HeliumIlrd getInstance() {
        return instance;
    }

    // ILRD Observer
    // When an impression is recorded, this method will be called with the impression metadata
    @Override
    public void onImpression(HeliumImpressionData impData) {
        String placementName = impData.getPlacementId();
        AdLog.d(LOG_TAG, "onImpression implacementId " + placementName);
        BaseHeliumCreativeAdapter adapter = subscriberMap.get(placementName);
        if (adapter != null) {
            // Each impression creates a fresh HeliumIlrdInfo carrying the placement name the SDK
            // reported.
            adapter.setIlrdInfo(new HeliumIlrdInfo(placementName, impData.getIlrdInfo()));
        } else {
            AdLog.w(LOG_TAG, "Subscriber " + placementName + " not found");
        }
    }

    public void subscribe(String key, BaseHeliumCreativeAdapter adapter) {
        BaseHeliumCreativeAdapter existingAdapter = subscriberMap.get(key);
        if (existingAdapter == null) {
            subscriberMap.put(key, adapter);
        } else {
            // A newer adapter displaces the older one, but only if the key still maps to the
            // adapter read above; if another thread changed it in between, nothing is stored.
            subscriberMap.replace(key, existingAdapter, adapter);
        }
        AdLog.d(LOG_TAG, "subscribe: " + key);
    }

    public void unsubscribe(String key) {
        // Removes whichever adapter holds the key, even one other than the caller.
        subscriberMap.remove(key);
        AdLog.d(LOG_TAG, "unsubscribe: " + key);
    }
}
