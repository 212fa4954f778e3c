package com.meldelix.sdk.mobileads;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

public interface RewardedAd extends HighValueAd{
    /**
     * Overrides the slot name used in reports until resetReportingAdSlotName is called.
     */
    void setReportingAdSlotName(String adSlotName);

    /**
     * Drops the reporting override and goes back to the slot name given at registration.
     */
    void resetReportingAdSlotName();

    /**
     * Method to indicate if a rewarded offer is available.
     *
     * @return true if the offer impression was fully loaded and is ready to be shown
     */
    boolean isAvailable();

    /**
     * Kept for source compatibility and marked deprecated.
     */
    @Deprecated
    String offerImageUrl();

    /**
     * Returns the reward the player will receive if they complete the action asked for in the
     * rewarded offer.
     *
     * @return An {@link com.meldelix.sdk.mobileads.model.IncentivizedReward} representation of the
     *     reward.
     */
    IncentivizedReward reward();

    /** Indicates that the player was prompted with a dialog. */
    void didPrompt();

    /**
     * Indicates that the player was prompted with a dialog.
     *
     * @param adSlotName Overrides the ad slot name provided when registered.
     */
    void didPrompt(String adSlotName);

    /** Indicates that the player accepted the prompt and will be surfaced the rewarded offer. */
    void didPromptAccept();

    /**
     * Indicates that the player accepted the prompt and will be surfaced the rewarded offer.
     *
     * @param adSlotName Overrides the ad slot name provided when registered.
     */
    void didPromptAccept(String adSlotName);

    /** Indicates that the player was surfaced the rewarded offer. */
    void didSurface();

    /** Fires events for impression event as last resort attempt for auto-surfaced rewarded offers. */
    void didSurfaceClick();

    /** Indicates that the player was surfaced the rewarded offer. */
    void didSurface(String adSlotName);

    /**
     * Fires events for impression event as last resort attempt for auto-surfaced rewarded offers.
     */
    void didSurfaceClick(String adSlotName);

    /**
     * Indicates that the player was shown a rewarded offer, but returned without accepting the
     * prompt.
     */
    void didNotOfferAd();

    /**
     * If the registered RewardAd supports preloading, this method will preload assets for the ad in
     * the background.
     */
    void precache();

    /**
     * Show the rewarded offer.
     *
     * @param activity The Activity the rewarded offer will be shown on top of.
     */
    void show(Activity activity, String surfaceName);

    /** Destroys the rewarded offer resources */
    void destroy();

    /**
     * Adds a delegate for this rewarded offer.
     *
     * @param delegate the delegate used by the rewarded offer instance
     */
    void addDelegate(RewardedAdDelegate delegate);

    /**
     * Adds an extended RewardedAdDelegate.
     *
     * @param extendedDelegate the extended delegate
     */
    void addExtendedDelegate(ExtendedRewardedAdDelegate extendedDelegate);

    /**
     * Returns the {@link BrandedHudIcon}, which represents the client-owned resources for the brand image that
     * appears on the ad. This may be {@code null}.
     *
     * @return The {@link BrandedHudIcon}
     */
    @Nullable
    BrandedHudIcon getBrandedHudIcon();

    /**
     * Return the LoadedAdDetails record for the loaded ad.
     *
     * @return The LoadedAdDetails record, null if the ad is not loaded, or was unloaded
     *     (`didExpire`).
     */
    @Nullable
    LoadedAdDetails getLoadedAdDetails();

    /**
     * Internal counterpart of getLoadedAdDetails. May be null under the same conditions.
     */
    @Nullable
    LoadedAdDetails getInternalLoadedAdDetails();
}
