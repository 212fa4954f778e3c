package com.meldelix.sdk.mobileads;

/**
 * Takes the delegate that receives a DAP icon's callbacks.
 */
public interface DAPDelegateListener {

    void setDelegate(DAPDelegate delegate);
}
