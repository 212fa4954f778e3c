// Stand-in for the Amazon Publisher Services (APS / DTB) SDK, written from its callers in this project.
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One bid request for the slots set. It bids on the first slot, answering on a background thread;
 * it fails when the app was not registered, when no slot is set, or for a slot with no UUID.
 */
public class DTBAdRequest {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DTBAdRequest");
        t.setDaemon(true);
        return t;
    });

    private final DTBAdNetworkInfo networkInfo;
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public DTBAdRequest(DTBAdNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public DTBAdNetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        if (sizes != null) this.sizes.addAll(Arrays.asList(sizes));
    }

    public void loadAd(DTBAdCallback callback) {
        final boolean registered = AdRegistration.isInitialized();
        final List<DTBAdSize> requested = new ArrayList<>(sizes);
        EXECUTOR.execute(() -> {
            if (!registered) {
                callback.onFailure(new AdError(AdError.ErrorCode.REQUEST_ERROR, "AdRegistration was not initialized with an app key"));
            } else if (requested.isEmpty()) {
                callback.onFailure(new AdError(AdError.ErrorCode.REQUEST_ERROR, "No ad size set for the request"));
            } else if (requested.get(0).getSlotUUID() == null || requested.get(0).getSlotUUID().trim().isEmpty()) {
                callback.onFailure(new AdError(AdError.ErrorCode.REQUEST_ERROR, "Slot UUID is missing"));
            } else {
                callback.onSuccess(new DTBAdResponse(UUID.randomUUID().toString().replace("-", ""), requested.get(0)));
            }
        });
    }
}
