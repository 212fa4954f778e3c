package com.meldelix.sdk.mobileads.applovinintegration.utils;

/**
 * String helpers for the AppLovin parameters: network type names and comma lists of ad units.
 */
public class StringUtils {

    /**
     * Removes every space, e.g. "Google Ad Manager" gives "GoogleAdManager". Null stays null.
     */
    public static String removeSpaceInString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace(" ", "");
    }

    /**
     * True when the text is a finite number greater than zero, e.g. a bid floor "0.5". Null, empty
     * or unreadable text gives false.
     */
    public static boolean isPositiveNumber(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            double number = Double.parseDouble(value.trim());
            return !Double.isInfinite(number) && !Double.isNaN(number) && number > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
