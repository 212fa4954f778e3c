package com.meldelix.sdk.mobileads.amazon;

/**
 * Class to hold otherwise missing symbols ({@code R.string} and {@code R.style} symbols).
 */
public final class R {
    private R() {
        // Prevent accidental instantiation/extension
    }

    public static final class string {
        public static int app_name = 0x7f130032;

        private string() {
            // Prevent accidental instantiation/extension
        }
    }

    public static final class style {
        public static int NoWindow = 0x7f14016b;
        public static int Theme_AppCompat = 0x7f1402a0;

        private style() {
            // Prevent accidental instantiation/extension
        }
    }
}
