package com.meldelix.sdk.mobileads;

/**
 * Callbacks for the rewarded ad lifecycle. Only the two evaluation hooks have default no-op
 * bodies, so implementers must supply every other method.
 */
public interface RewardedAdDelegate {
    /** Called when the adapter has an ad/offer ready to show to the user. */
    void onLoadedAd(RewardedController rewardedController);

    /**
     * Called when an ad/offer failed to load.
     *
     * @param adSlotName the slot that failed to load
     */
    void onFailedToLoadAd(String adSlotName);

    /**
     * Called when a memory threshold check failed for an ad/offer.
     *
     * @param stage the stage at which the memory check failed
     * @param adSlotName the slot the request was associated with
     * @param surfaceName the surface the ad was requested for
     */
    void onFailedMemoryThreshold(String stage, String adSlotName, String surfaceName);

    /** Called when an ad/offer moved to the view stack. */
    void onDisplayedAd(RewardedController rewardedController);

    /** Called when an ad/offer was clicked. */
    void onClickedAd(RewardedController rewardedController);

    /** Called when an ad/offer was dismissed. */
    void onDismissedAd(RewardedController rewardedController);

    /** Called when an ad/offer cannot be shown to the user. */
    void onFailedToDisplayAd(RewardedController rewardedController);

    /** Called when an ad/offer has expired. */
    void onExpiredAd(RewardedController rewardedController);

    /**
     * Called after the adapter checks whether evaluateHighValueAd was enabled in
     * AdDeliveryController.
     */
    default void onHighValueAdEvaluated(RewardedController rewardedController) {}

    /**
     * Called internally after the adapter checks whether evaluateHighValueAd was enabled in
     * AdDeliveryController.
     */
    default void onLoadedAdInternal(RewardedController rewardedController) {}
}
