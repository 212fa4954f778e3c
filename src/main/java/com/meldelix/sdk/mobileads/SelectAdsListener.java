package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdSlotResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Receives the result of a selectAds request. */
public interface SelectAdsListener {
    void onSelectAdsComplete(String requestId, List<AdSlotResult> slotResults);

    /**
     * The remote service calls this one, with the requested names and the results by slot name;
     * by default the results of the requested slots go to the list variant, in request order.
     */
    default void onSelectAdsComplete(List<String> slotNames, String requestId, Map<String, AdSlotResult> slotResults) {
        List<AdSlotResult> results = new ArrayList<>();
        if (slotResults != null) {
            for (String slotName : slotNames) {
                AdSlotResult result = slotResults.get(slotName);
                if (result != null) {
                    results.add(result);
                }
            }
        }
        onSelectAdsComplete(requestId, results);
    }
}
