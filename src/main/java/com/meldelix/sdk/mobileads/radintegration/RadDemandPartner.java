/*
 * Bids through a RAD server. initialize takes the RAD bidder configuration from
 * PrebidConfiguration and succeeds only if that configuration has a server URL. fetchDemand then
 * needs that stored configuration and a RAD config entry for the ad unit; it builds a JSON body
 * with buildRequest and POSTs it. When the response arrives, a "bid" object in the body goes to
 * callback.onSuccess, and anything else fails with the HTTP status.
 */
package com.meldelix.sdk.mobileads.radintegration;

import android.content.Context;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.prebid.DemandPartnerContext;
import com.meldelix.sdk.mobileads.prebid.PrebidConfigData;
import com.meldelix.sdk.mobileads.prebid.PrebidConfiguration;
import com.meldelix.sdk.mobileads.prebid.PrebidConstants;
import com.meldelix.sdk.mobileads.prebid.PrebidResult;
import com.meldelix.sdk.mobileads.prebid.PrebiddingController;
import com.meldelix.sdk.mobileads.prebid.PrebiddingDemandPartner;
import com.meldelix.sdk.mobileads.prebid.RadPrebidConfigData;
import com.meldelix.sdk.mobileads.prebid.RadPrebidderConfiguration;
import com.meldelix.sdk.mobileads.prebid.RadPrebidderTargeting;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The RAD bidder: asks the RAD server of the {@code zade_rad} assignment for a bid on an ad unit.
 * The request is {@code POST <serverUrl>} with the account, the unit's config id and size, the
 * app's targeting and the impression; an answer with a {@code bid} object is a bid, which is
 * handed to the mediator's adapter.
 */
public class RadDemandPartner implements PrebiddingDemandPartner {
    private static final String LOG_TAG = RadDemandPartner.class.getSimpleName();

    /**
     * Sent as "test" in every request.
     */
    private final boolean mIsDevelopmentMode;
    /**
     * Null until initialize succeeds; while it is null, fetchDemand fails for every ad unit.
     */
    private RadPrebidderConfiguration mConfiguration;

    public RadDemandPartner(boolean isDevelopmentMode) {
        mIsDevelopmentMode = isDevelopmentMode;
    }

    @Override
    public PrebidConstants.BidderType getBidderType() {
        return PrebidConstants.BidderType.RAD;
    }

    @Override
    public String getSDKVersion() {
        return MeldelixAdsManager.version();
    }

    @Override
    public void initialize(InitializationCallback initializationCallback, Context context) {
        Object configuration = PrebidConfiguration.getInstance().getBidderConfiguration(PrebidConstants.BidderType.RAD);
        // A configuration of the wrong type or with no server URL fails and leaves mConfiguration
        // unchanged.
        if (configuration instanceof RadPrebidderConfiguration
                && ((RadPrebidderConfiguration) configuration).getServerUrl() != null) {
            mConfiguration = (RadPrebidderConfiguration) configuration;
            initializationCallback.onSuccess();
        } else {
            initializationCallback.onFailure(new PrebidResult.PrebidDemandPartnerError("No RAD server configured"));
        }
    }

    @Override
    public void fetchDemand(final DemandPartnerContext<?, ?> context, final PrebiddingController.FetchDemandCallback callback) {
        // Looked up by ad unit id; a missing configuration, map or entry gives null.
        PrebidConfigData configData = mConfiguration != null && mConfiguration.getConfigData() != null
                ? mConfiguration.getConfigData().get(context.getAdUnitId()) : null;
        // instanceof also rejects null, so this one check covers every missing case.
        if (!(configData instanceof RadPrebidConfigData)) {
            callback.onFailure(new PrebidResult.PrebidderError("No RAD configuration for ad unit " + context.getAdUnitId()));
            return;
        }
        byte[] body;
        try {
            body = buildRequest((RadPrebidConfigData) configData, context).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            callback.onFailure(new PrebidResult.PrebidderError("RAD request: " + e.getMessage()));
            return;
        }
        // Sent to the configured server URL as UTF-8 JSON.
        new SimpleHttpRequest(mConfiguration.getServerUrl(), SimpleHttpRequest.HttpMethod.POST, body, "application/json")
                .execute(new CompletionBlock<SimpleHttpResponse>() {
                    @Override
                    public void onComplete(SimpleHttpResponse response) {
                        JSONObject bid = null;
                        try {
                            // Any exception while reading the body, such as a body that is not
                            // JSON, is logged and treated as no bid.
                            JSONObject json = response.getBodyAsJSONObject("UTF-8");
                            // Only a JSON object under "bid" counts: {} or {"bid":null} with a 204
                            // status fails as "RAD: no bid (204)".
                            bid = json != null ? json.optJSONObject("bid") : null;
                        } catch (Exception e) {
                            AdLog.w(LOG_TAG, "Unreadable RAD answer: " + e.getMessage());
                        }
                        if (bid != null) {
                            // The bid object is passed on as received.
                            callback.onSuccess(bid);
                        } else {
                            callback.onFailure(new PrebidResult.PrebidderError("RAD: no bid (" + response.getStatusCode() + ")"));
                        }
                    }

                    @Override
                    public boolean runOnBackgroundThread() {
                        // Asks for onComplete to run on a background thread, so the callback
                        // methods are called from there.
                        return true;
                    }
                });
    }

    /**
     * org.json drops a key when put is given a null value, so a null config id, slot or app field
     * is left out of the body, and "app" is sent only when targeting exists.
     */
    private JSONObject buildRequest(RadPrebidConfigData configData, DemandPartnerContext<?, ?> context) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("account", mConfiguration.getAccountId());
        request.put("configId", configData.getConfigId());
        request.put("adUnit", configData.getAdUnitId());
        request.put("width", configData.getWidth());
        request.put("height", configData.getHeight());
        request.put("slot", context.getAdSlotName());
        request.put("impressionId", context.getImpressionId());
        request.put("test", mIsDevelopmentMode);
        RadPrebidderTargeting targeting = mConfiguration.getTargeting();
        if (targeting != null) {
            JSONObject app = new JSONObject();
            app.put("storeUrl", targeting.getStoreUrl());
            app.put("bundle", targeting.getBundleName());
            app.put("domain", targeting.getDomain());
            request.put("app", app);
        }
        return request;
    }
}
