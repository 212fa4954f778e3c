package com.meldelix.sdk.mobileads;

/**
 * The network that last loaded an ad for one kind of slot controller, with the slot it loaded for.
 * Only that slot may clear it.
 */
public class LoadedNetworks {

    private String mLastLoadedNetworkName;
    private String mLastLoadedSlotName;

    public synchronized void setLastLoadedNetworkName(String networkName, String slotName) {
        mLastLoadedNetworkName = networkName;
        mLastLoadedSlotName = slotName;
    }

    public synchronized String getLastLoadedNetworkName() {
        return mLastLoadedNetworkName;
    }

    public synchronized void clearLastLoadedNetworkName(String slotName) {
        if (slotName != null && slotName.equals(mLastLoadedSlotName)) {
            mLastLoadedNetworkName = null;
            mLastLoadedSlotName = null;
        }
    }
}
