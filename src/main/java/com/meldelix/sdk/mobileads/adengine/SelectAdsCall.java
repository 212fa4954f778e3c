/*
 * Asks the ad engine which ads to show for a list of slot names, identified by a request id that
 * is either given or a random UUID. On top of the base context, it sends the request id, pending
 * incentivized credits for the requested slots, the installed game list in standalone mode, and
 * the stored max and last-impression CPM for the ad type taken from the first slot name. The slot
 * names go into the top-level parameters, and the response becomes a SelectAdsResult tagged with
 * the same request id. Before the base class updates client storage, postExecute builds a request
 * context that carries that ad slot type.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAdsCall extends AdEngineMethodCall<SelectAdsResult> {
    /**
     * Case-sensitive markers searched for in the first slot name to infer the ad slot type.
     */
    public enum AdTypes { RWD, I12, BAN };

    //Method name
    private static final String METHOD = "selectAds";
    /**
     * Keeps the caller's list order; getPendingCredits and getAdSlotTypeForRequest read it by
     * index.
     */
    private final JSONArray mSlotNames;
    /**
     * Sent in the context and also handed to each SelectAdsResult, so the parsed slot results
     * carry the id of the request that produced them.
     */
    private final String mRequestId;

    // SelectsAds parameters and values
    interface SelectAdsParameter {
        String AdSlotNames = "adSlotNames";
        String IncentivizedGrantPending = "incentivized.grantPending";
        String RequestId = "requestId";
    }

    // Context parameters
    public interface SelectAdsContextParameter {
        String InstalledApps = "user.gamelist";
        String MaxWaterfallLineItems = "client.maxWaterfallLineItems";
        String RewardEnabled = "appClient.rewardEnabled";
        String UserAgent = "device.userAgent";
        String MadConfigurationVersion = "madConfiguration.version";
        String DemandDynamicFloorsEnabled = "demand.dfEnabled";
        String DemandLastNLoadedCpms = "demand.lnlcs";
        String DemandLastNLoadedBidfloors = "demand.lnlbs";
        String DemandImpressionDepth = "demand.impressionDepth";
        String SurfaceName = "user.surface_name";
        String LastLoadedNetworkName = "lastLoadedNetworkName";
        String Serialized = "serialized";
        String ShouldCollectConsent = "custom.shouldCollectConsent";
        String CmpEnable = "custom.cmpEnable";
        String CmpVendor = "custom.cmpVendor";
        String CmpShouldReprompt = "custom.cmpShouldReprompt";
    }

    /**
     * Key under which the inferred slot type is stored in mRequestContext for the storage update.
     */
    private final String REQUEST_CONTEXT_KEYS_AD_SLOT_TYPE = "adSlotType";

    public SelectAdsCall(final Context applicationContext, final List<String> slotNames, final String requestId, final int clientId) {
        super(applicationContext, METHOD, clientId);
        mSlotNames = new JSONArray(slotNames);
        mRequestId = requestId;
    }

    public SelectAdsCall(final Context applicationContext, final List<String> slotNames, final int clientId) {
        // Each call made without an id gets its own random UUID string.
        this(applicationContext, slotNames, UUID.randomUUID().toString(), clientId);
    }

    @Override
    protected JSONObject getContext() throws JSONException {
        final JSONObject context = super.getContext();
        context.put(SelectAdsParameter.RequestId, mRequestId);
        // getPendingCredits returns null when nothing matches, and org.json's put with a null
        // value removes the key, so the field is then left out.
        context.put(SelectAdsParameter.IncentivizedGrantPending, getPendingCredits());

        // Standalone apps send the installed game list in the context.
        if (ConfigHelper.isZAPCoreStandalone(mApplicationContext)) {
            context.put(SelectAdsContextParameter.InstalledApps, ConfigHelper.getXPromoInstalledGames(mApplicationContext));
        }

        // Must run after super.getContext, because it writes into the clientStorage object that
        // the base method added; getJSONObject would throw if that object were missing.
        addCpmStorageValues(context);

        return context;
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        final JSONObject parameters = super.getParameters();
        parameters.put(SelectAdsParameter.AdSlotNames, mSlotNames);
        return parameters;
    }

    @Override
    public SelectAdsResult createResult(final SimpleHttpResponse response) {
        // The response is parsed with this call's request id, so every AdSlotResult and its line
        // items get the same id that went out in the context.
        return new SelectAdsResult(response, mRequestId);
    }

    @Override
    protected void postExecute(final AdEngineResult result) {
        // Generate request context
        generateRequestContext();
        // Must come after generateRequestContext, because the base method hands mRequestContext to
        // the storage update.
        super.postExecute(result);
    }

    private void generateRequestContext() {
        // A new map is built on every postExecute; for an Unknown slot type it stays empty but is
        // never null.
        mRequestContext = new HashMap<>();

        // Check ad type
        final LineItem.AdSlotType adSlotType = getAdSlotTypeForRequest();

        if (adSlotType != LineItem.AdSlotType.Unknown) {
            mRequestContext.put(REQUEST_CONTEXT_KEYS_AD_SLOT_TYPE, adSlotType);
        }
    }

    /**
     * Groups the impression ids of pending credits by slot name, keeping only slots in this
     * request. For example, credits (RWD_a, i1), (RWD_a, i2) and (BAN_b, i3) with slots [RWD_a]
     * give {"RWD_a":["i1","i2"]}.
     */
    JSONObject getPendingCredits() {
        if (mSlotNames == null || mSlotNames.length() == 0) {
            return null;
        }
        final List<IncentivizedCredit> incentivizedCredits = PendingCreditStorage.getSharedStorage(mApplicationContext).getPendingCredits();
        if (incentivizedCredits == null || incentivizedCredits.size() == 0) {
            return null;
        }
        final JSONObjectBuilder incentivizedGrantPending = new JSONObjectBuilder();
        for (final IncentivizedCredit incentivizedCredit : incentivizedCredits) {
            // Credits without a slot name or an impression id cannot be matched to a slot, so they
            // are skipped.
            if (TextUtils.isEmpty(incentivizedCredit.getAdSlotName()) || TextUtils.isEmpty(incentivizedCredit.getImpressionId())) {
                continue;
            }
            for (int index = 0; index < mSlotNames.length(); index++) {
                final String slotName = mSlotNames.optString(index);
                if (incentivizedCredit.getAdSlotName().equals(slotName)) {
                    // The slot's array is created on its first matching credit and reused for the
                    // ones after it.
                    JSONArray impressionIds = incentivizedGrantPending.getJSONObject().optJSONArray(incentivizedCredit.getAdSlotName());
                    if (impressionIds == null) {
                        impressionIds = new JSONArray();
                        incentivizedGrantPending.put(incentivizedCredit.getAdSlotName(), impressionIds);
                    }
                    impressionIds.put(incentivizedCredit.getImpressionId());
                    // Stops at the first match, so a slot name listed twice in the request still
                    // adds each impression id only once.
                    break;
                }
            }
        }
        // An empty grouping returns null, so the key is not sent at all rather than sent as an
        // empty object.
        if (incentivizedGrantPending.getJSONObject().length() > 0) {
            return incentivizedGrantPending.getJSONObject();
        }
        return null;
    }

    private LineItem.AdSlotType getAdSlotTypeForRequest() {
        // Just check the first one.  This is not clear for mixed ad types
        String slotName = mSlotNames.optString(0);

        // Check if RWD, I12 or BAN ad slot type
        if (slotName.contains(AdTypes.RWD.toString())) {
            return LineItem.AdSlotType.Rewarded;
        } else if (slotName.contains(AdTypes.I12.toString())) {
            return LineItem.AdSlotType.Interstitial;
        } else if (slotName.contains(AdTypes.BAN.toString())) {
            return LineItem.AdSlotType.Banner;
        } else {
            return LineItem.AdSlotType.Unknown;
        }
    }

    private void addCpmStorageValues(JSONObject context) throws JSONException {
        // Helper function to update Maxcpm and LastImpressionCpm
        LineItem.AdSlotType adSlotType = getAdSlotTypeForRequest();

        // With an Unknown type, no CPM values are added to client storage.
        if (adSlotType != LineItem.AdSlotType.Unknown) {

            //Get maxCpm and put it in client storage
            ClientStorageValue maxCpm = AdEngineClientStorage.getSharedStorage(mApplicationContext).getMaxCpmForAdType(adSlotType);
            if (maxCpm != null) {
                // The CPM value is stored as JSON text, a string rather than a nested object,
                // under the demand.maxCpm key inside clientStorage.
                context.getJSONObject(AdEngineInternalContextParameter.ClientStorage).put(
                        "demand.maxCpm", maxCpm.getJSON(false).toString()
                );
            }

            //Get LastImpressionCpm and put it in client storage
            ClientStorageValue lastImpressionCpm = AdEngineClientStorage.getSharedStorage(mApplicationContext).getLastImpressionCpmForAdType(adSlotType);
            if (lastImpressionCpm != null) {
                // Same as above, using the stored last-impression CPM for this ad type.
                context.getJSONObject(AdEngineInternalContextParameter.ClientStorage).put(
                        "demand.lastImpressionCpm", lastImpressionCpm.getJSON(false).toString()
                );
            }
        }
    }
}
