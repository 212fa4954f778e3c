/*
 * Receives an advertising ID and its limit-ad-tracking flag once a lookup finishes.
 */
package com.meldelix.publishing.unity;

public interface MeldelixPublishingAdvertisingIdCallback {
    void onResult (String id, Boolean limit);
}
