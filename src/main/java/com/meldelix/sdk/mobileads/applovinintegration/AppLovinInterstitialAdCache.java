package com.meldelix.sdk.mobileads.applovinintegration;

import android.text.TextUtils;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maintains and manages a cache of {@link MaxInterstitialAd} objects keyed by ad unit id.
 */
public class AppLovinInterstitialAdCache {

    /**
     * Default size for the cache of ad units.
     */
    public static final int DEFAULT_CACHE_CAPACITY = 10;

    /**
     * Tag for the debug logs of this class and of AdCache, which uses it when it purges an entry.
     */
    private static final String LOG_TAG = AppLovinInterstitialAdCache.class.getSimpleName();
    private final AdCache mCache;

    /**
     * Creates an empty ad cache with the maximum capacity set to
     * {@link AppLovinInterstitialAdCache#DEFAULT_CACHE_CAPACITY}
     */
    AppLovinInterstitialAdCache() {
        this(DEFAULT_CACHE_CAPACITY);
    }

    /**
     * Creates an empty ad cache with the maximum capacity set to the provided {@code capacity}
     * @param capacity The maximum capacity of the cache
     */
    AppLovinInterstitialAdCache(int capacity) {
        // The capacity is not range-checked here. A negative value makes the LinkedHashMap
        // constructor throw IllegalArgumentException.
        mCache = new AdCache(capacity);

        AdLog.d(LOG_TAG, "Creating Interstitial Ad Cache of capacity: " + capacity);
    }

    /**
     * Callers must hold the lock on this cache. In an access-ordered map, get() reorders entries,
     * so even a lookup changes the map.
     */
    private MaxInterstitialAd getCacheEntry(String adUnitId) throws IllegalArgumentException {
        // isEmpty covers both null and "", so both are rejected before the map is touched.
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("Empty adUnitId provided");
        }

        // A hit moves the entry to the most-recently-used end. An ad that is looked up often is
        // therefore the last to be evicted.
        return mCache.get(adUnitId);
    }

    int getCapacity() {
        // mCapacity is final, so it can be read without the lock.
        return mCache.mCapacity;
    }

    /**
     * Returns the {@link MaxInterstitialAd} being managed in the cache corresponding to the given {@code adUnitId}.
     * if it's already there. Else a new {@link MaxInterstitialAd} is created and returned.
     * @param adUnitId The ad unit id used to retrieve an ad instance
     * @return An existing, or newly created, ad instance
     * @throws IllegalArgumentException If {@code adUnitId} is null or empty
     */
    public synchronized MaxInterstitialAd getOrCreate(String adUnitId) throws IllegalArgumentException {
        MaxInterstitialAd interstitialAd = getCacheEntry(adUnitId);
        if (interstitialAd != null) {
            AdLog.d(LOG_TAG, "Cache HIT for adUnit: " + adUnitId);
            return interstitialAd;
        }

        AdLog.d(LOG_TAG, "Cache MISS for adUnit: " + adUnitId);
        // false is passed because the lookup above already missed, so the new instance is always
        // stored.
        return getOrCreate(adUnitId, new MaxInterstitialAd(adUnitId), false);
    }

    /**
     * Returns the given {@code MaxInterstitialAd} that will be managed in the cache corresponding to the given
     * {@code adUnitId}. If an ad instance is already present with the same id and
     * {@code returnExistingAdIfPresent} is set to true, the already existing instance is returned.
     * @param adUnitId The ID for the ad being managed in the cache.
     * @param interstitialAd An ad instance that will be managed in the cache
     * @param returnExistingAdIfPresent If <code>true</code>, returns the existing ad in the cache matching
     *                                  {@code adUnitId} if available.
     * @return The given ad instance, or the existing ad instance in the cache
     * @throws IllegalArgumentException If {@code adUnitId} is null or empty
     */
    synchronized MaxInterstitialAd getOrCreate(String adUnitId, MaxInterstitialAd interstitialAd,
                                               boolean returnExistingAdIfPresent) throws IllegalArgumentException {
        // With false, an existing entry for the same id is replaced without destroy() being called
        // on it.
        if (returnExistingAdIfPresent) {
            MaxInterstitialAd existingAd = getCacheEntry(adUnitId);
            if (existingAd != null) {
                return existingAd;
            }
        }

        // put() on a new key can trigger removeEldestEntry, which destroys the least recently used
        // ad. Replacing an existing key never evicts.
        mCache.put(adUnitId, interstitialAd);
        return interstitialAd;
    }

    /**
     * @hide
     * @return The current size of the cache
     */
    synchronized int getSize() {
        return mCache.size();
    }

    /**
     * {@link MaxInterstitialAd} cache implementation based off of {@link LinkedHashMap} which
     * destroys and purges instances of {@link MaxInterstitialAd} using
     * {@link MaxInterstitialAd#destroy()} based on an access-order eviction policy.
     */
    private static class AdCache extends LinkedHashMap<String, MaxInterstitialAd> {
        private final int mCapacity;

        /**
         * Creates an ad cache for {@link MaxInterstitialAd} with the passed in capacity. {@link MaxInterstitialAd}
         * instances are destroyed and removed from the cache based on result of the
         * {@link #removeEldestEntry(Map.Entry)} method.
         *
         * @param capacity Capacity for the cache. Ad instances are purged if the cache already has reached its
         *                 capacity
         */
        AdCache(int capacity) {
            // accessOrder true makes iteration order least-recently-accessed first. That is what
            // makes the eldest entry the LRU one.
            super(capacity, .75f /* load factor */, true /* accessOrder */);
            mCapacity = capacity;
        }

        /**
         * Removes and destroys least recently used {@link MaxInterstitialAd} instances if the cache is full. An
         * ad instance is considered least recently used if has not been modified (using
         * {@link #getOrCreate(String, MaxInterstitialAd, boolean)}) or accessed (using
         * {@link #getCacheEntry(String)} in the longest time.
         *
         * @param eldest Ad instance that is a candidate for removal when a new ad is added to the cache, this instance
         *               will only be purged if the cache has reached its capacity
         * @return boolean <code>true</code> if this eldest entry, the least-recently accessed ad, should be purged
         *                                   from the cache
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, MaxInterstitialAd> eldest) {
            // This runs after the insertion, so size already counts the new entry. With capacity
            // 10, the 11th distinct id evicts one ad and size settles back at 10.
            boolean shouldRemove = size() > mCapacity;
            if (shouldRemove) {
                // The evicted ad is destroyed even if a caller still holds a reference to it from
                // an earlier getOrCreate.
                eldest.getValue().destroy();
                AdLog.d(LOG_TAG, "Purging cache entry for adUnitId: " + eldest.getKey());
            }

            return shouldRemove;
        }
    }
}
