package com.meldelix.sdk.mobileads.mediator;

/** The mediation SDK that serves the ads. toString() is the value used in contexts and reports. */
public enum MediatorType {
    APPLOVIN("applovin"),
    ADMOB("admob"),
    GAM("gam"),
    HELIUM("helium"),
    NONE("none");

    private final String mStringValue;

    MediatorType(String stringValue) {
        mStringValue = stringValue;
    }

    /** The type whose value or name matches, ignoring case; null if none does. */
    public static MediatorType findByStringValue(String value) {
        if (value == null) {
            return null;
        }
        for (MediatorType type : values()) {
            if (type.mStringValue.equalsIgnoreCase(value.trim()) || type.name().equalsIgnoreCase(value.trim())) {
                return type;
            }
        }
        return null;
    }

    public boolean isAppLovin() {
        return this == APPLOVIN;
    }

    public boolean isAdMob() {
        return this == ADMOB;
    }

    public boolean isGAM() {
        return this == GAM;
    }

    @Override
    public String toString() {
        return mStringValue;
    }
}
