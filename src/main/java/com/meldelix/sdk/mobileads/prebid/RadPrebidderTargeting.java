/*
 * Reads the store URL, bundle name and domain from an optional targeting JSON object into three
 * fields, and the getters return them; a value missing from the JSON stays null.
 */
package com.meldelix.sdk.mobileads.prebid;

import android.text.TextUtils;

import org.json.JSONObject;

public class RadPrebidderTargeting {
    private static final String STORE_URL_KEY = "storeURL";
    private static final String BUNDLE_NAME_KEY = "bundleName";
    private static final String DOMAIN_KEY = "domain";
    private String mStoreUrl;
    private String mBundleName;
    private String mDomain;

    public RadPrebidderTargeting(final JSONObject targetingJson) {
        // A null object leaves all three fields null.
        if (null == targetingJson) {
            return;
        }

        // optString yields an empty string for a missing key, so missing and empty values both map
        // to null.
        final String storeUrl = targetingJson.optString(STORE_URL_KEY);
        mStoreUrl = TextUtils.isEmpty(storeUrl) ? null : storeUrl;

        final String bundleName = targetingJson.optString(BUNDLE_NAME_KEY);
        mBundleName = TextUtils.isEmpty(bundleName) ? null : bundleName;

        final String domain = targetingJson.optString(DOMAIN_KEY);
        mDomain = TextUtils.isEmpty(domain) ? null : domain;
    }

    public String getStoreUrl() {
        return mStoreUrl;
    }

    public String getBundleName() {
        return mBundleName;
    }

    public String getDomain() {
        return mDomain;
    }
}
