package com.meldelix.sdk.mobileads.util;

/**
 * The app-load id the game gives, sent with every ad request ({@code misc.appLoadId}).
 * Only a positive id is taken; any other leaves the stored id as it was.
 */
public enum ZadeAppLoadId {
    INSTANCE;

    public enum ValidationResult {
        VALID,
        NULL_ID,
        NOT_POSITIVE
    }

    private volatile Long mAppLoadId;

    public ValidationResult set(Long appLoadId) {
        if (appLoadId == null) {
            return ValidationResult.NULL_ID;
        }
        if (appLoadId <= 0) {
            return ValidationResult.NOT_POSITIVE;
        }
        mAppLoadId = appLoadId;
        return ValidationResult.VALID;
    }

    public Long get() {
        return mAppLoadId;
    }
}
