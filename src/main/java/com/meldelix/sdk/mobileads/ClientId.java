package com.meldelix.sdk.mobileads;

/**
 * The client (device kind) an app registers with. An id that is not listed reads as Unknown.
 */
public enum ClientId {
    Unknown(0),
    AndroidPhone(1),
    AndroidTablet(2);

    private final int mValue;

    ClientId(int value) {
        mValue = value;
    }

    public static ClientId findByIntValue(int value) {
        for (ClientId clientId : values()) {
            if (clientId.mValue == value) {
                return clientId;
            }
        }
        return Unknown;
    }
}
