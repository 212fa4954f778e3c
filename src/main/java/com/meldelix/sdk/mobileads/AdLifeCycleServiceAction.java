package com.meldelix.sdk.mobileads;

/**
 * One action run on each life-cycle service of a slot.
 */
public interface AdLifeCycleServiceAction {

    void perform(AdLifeCycleService service);
}
