// Stand-in for the Google Mobile Ads SDK (play-services-ads), written from its callers in this project.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** An Ad Manager request: an AdRequest with key-value custom targeting. */
public class AdManagerAdRequest extends AdRequest {
    /**
     * This stub stores the targeting, but StandInAdServer never reads it, so the keys change
     * nothing in the plain ad served.
     */
    private final Bundle customTargeting;

    private AdManagerAdRequest(Map<Class<?>, Bundle> networkExtras, Bundle customTargeting) {
        super(networkExtras);
        this.customTargeting = customTargeting;
    }

    public Bundle getCustomTargeting() {
        return new Bundle(customTargeting);
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private final Bundle customTargeting = new Bundle();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(networkExtras, new Bundle(customTargeting));
        }
    }
}
