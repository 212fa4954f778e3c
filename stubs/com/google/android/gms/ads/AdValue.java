// Stand-in for the Google Mobile Ads SDK (play-services-ads), written from its callers in this project.
package com.google.android.gms.ads;

/** The value an impression earned, in micros of the currency. */
public final class AdValue {
    /** Precision of a value. */
    public static final class PrecisionType {
        public static final int UNKNOWN = 0;
        public static final int ESTIMATED = 1;
        public static final int PUBLISHER_PROVIDED = 2;
        public static final int PRECISE = 3;

        private PrecisionType() {
        }
    }

    private final int precisionType;
    private final String currencyCode;
    private final long valueMicros;

    public AdValue(int precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    public int getPrecisionType() { return precisionType; }

    public String getCurrencyCode() { return currencyCode; }

    public long getValueMicros() { return valueMicros; }
}
