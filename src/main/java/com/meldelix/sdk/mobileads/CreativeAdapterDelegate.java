/*
 * Callbacks that a creative adapter uses to report back to the object that owns it. These cover
 * load success and failure, direct ad display and close, clicks, expand, collapse and resize, and
 * incentivized credit. The owner also answers queries through it: ad volume, whether closing is
 * allowed, and whether a URL or full-screen ad was opened. It controls the close delay timer as
 * well.
 */
package com.meldelix.sdk.mobileads;

import android.view.View;

public interface CreativeAdapterDelegate {
    public float getVolumeForAd();

    /**
     * Java chooses between the two onLoadedAd overloads by the compile-time type of the argument.
     * Whichever of these two methods runs therefore depends on the declared type at the call site,
     * not on the runtime object.
     */
    public void onLoadedAd(ReservebidCreativeAdapter creative, AdLifeCycleCallbackDetails details);

    public void onLoadedAd(CreativeAdapter creative, AdLifeCycleCallbackDetails details);

    public void onFailedToLoadAd(CreativeAdapter creative, String Message, AdLifeCycleCallbackDetails details);

    public void onFailedToDisplayDirectAd(CreativeAdapter creative, AdLifeCycleCallbackDetails details);

    public void onDisplayedDirectAd(CreativeAdapter creative);

    public void onClickedAd(CreativeAdapter creative);

    public void onExpandedAd(CreativeAdapter creative);

    public void onAdCollapsed();

    public void onAdResized();

    public void onIncentivizedAdCredit();

    public void onDirectAdClosed(CreativeAdapter creative);

    public void onCreativeAdapterRequestClose(CreativeAdapter creative);

    public void handleSerialW2EProceed();

    public boolean isCloseAllowed();

    public void pauseCloseDelayTimer();

    public void resumeCloseDelayTimer();

    public void onReceivedIlrd(String ilrdInfo);

    public void onCollapsedAd(CreativeAdapter creative);

    public void onLoadedAdInternal(CreativeAdapter creative);

    /**
     * The boolean results report back to the adapter whether the owner acted on the request.
     */
    public boolean openFullscreenAd();

    public boolean openURL(String urlString);

    public void onCreatedView(View view, CreativeAdapter creative);

    public void restartCloseDelay();

    public void setCloseAllowed(DismissalOptions.CloseButtonPosition position);

    /**
     * Reservebid results arrive here separately from onLoadedAd and onFailedToLoadAd. A load
     * carries a price, and a failure carries a flag that separates no-fill from other failures.
     */
    public void onReservebidAdLoaded(ReservebidCreativeAdapter adapter, double price);

    public void onReservebidAdLoadFailed(ReservebidCreativeAdapter adapter, boolean noFill);


}
