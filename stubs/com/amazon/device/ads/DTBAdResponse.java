// Stand-in for the Amazon Publisher Services (APS / DTB) SDK, written from its callers in this project.
package com.amazon.device.ads;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A bid: its id and the key-values that carry it into the ad server's request. */
public class DTBAdResponse {
    private final String bidId;
    private final DTBAdSize size;

    DTBAdResponse(String bidId, DTBAdSize size) {
        this.bidId = bidId;
        this.size = size;
    }

    public String getBidId() {
        return bidId;
    }

    public DTBAdSize getAdSize() {
        return size;
    }

    private String slot() {
        if (size.isInterstitialAd()) return "interstitial";
        return (size.isVideo() ? "v" : "m") + size.getWidth() + "x" + size.getHeight();
    }

    /** Display targeting: amzn_b (the bid id) and amznslots (the slot that bid). */
    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        Map<String, List<String>> params = new HashMap<>();
        if (!size.isVideo()) {
            params.put("amzn_b", Collections.singletonList(bidId));
            params.put("amznslots", Collections.singletonList(slot()));
        }
        return params;
    }

    /** Video targeting: amzn_b (the bid id) and amznslots (the video slot that bid). */
    public Map<String, String> getDefaultVideoAdsRequestCustomParams() {
        Map<String, String> params = new HashMap<>();
        if (size.isVideo()) {
            params.put("amzn_b", bidId);
            params.put("amznslots", slot());
        }
        return params;
    }
}
