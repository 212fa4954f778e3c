// Stand-in for the Amazon Publisher Services (APS / DTB) SDK, written from its callers in this project.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}
