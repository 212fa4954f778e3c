package com.meldelix.sdk.mobileads;

/**
 * Encodes the current time and high value status into a single long value.
 * <p>
 * The encoding formula is: (currentTimeInSeconds * 10) + highValueFlag.
 * The decoding formula is: encodedValue / 10 = timeInSeconds, encodedValue % 10 == 1 = isHighValueAd.
 * This class is final and cannot be instantiated.
 */
public final class HighValueAdCustomDataEncoder {
    /**
     * Key under which the encoded value is attached as custom data.
     */
    public static final String CUSTOM_DATA_KEY = "7f3a9c2e";
    private static final long ENCODING_MULTIPLIER = 10L;

    /**
     * Private constructor to prevent instantiation of this final class.
     */
    private HighValueAdCustomDataEncoder() {}

    /**
     * Encodes the given high value status and the current system time into a single long.
     * The time in seconds is multiplied by ENCODING_MULTIPLIER to free up the last decimal digit for the high value flag.
     *
     * @param isHighValueAd A boolean flag indicating whether the ad is high value. It will be encoded as 1 if true, 0 if false.
     * @return The encoded long value.
     */
    private static long encodeValue(boolean isHighValueAd) {
        // Time is multiplied by 10 to make room for the HVA flag in the last digit
        long encodedTime = (System.currentTimeMillis() / 1000) * ENCODING_MULTIPLIER;
        long hvaFlag = isHighValueAd ? 1L : 0L;
        return encodedTime + hvaFlag;
    }

    /**
     * Returns the encoded HVA flag and timestamp, but only if the ad is hva enabled.
     * This ensures the custom data is only present for relevant ads.
     *
     * @param delegate The CreativeAdapterDelegate to check.
     * @return The encoded long value if the delegate is a HighValueAd whose state is not DISABLED, otherwise null.
     */
    public static Long getEncodedValueIfEnabled(CreativeAdapterDelegate delegate) {
        // Delegates that are not HighValueAd, and ads in the DISABLED state, get null so no custom
        // data is attached.
        if (!(delegate instanceof HighValueAd)) {
            return null;
        }

        HighValueAd ad = (HighValueAd) delegate;
        if (ad.getHighValueAdState() == HighValueAd.HighValueAdState.DISABLED) {
            return null;
        }

        return encodeValue(ad.isHighValueAd());
    }
}
