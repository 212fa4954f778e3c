package com.meldelix.sdk.mobileads.gamintegration;

public final class R {
    public static final class string {
        private string() {}

        public static int app_name=0x7f130032;
    }

    public static final class style {
        private style() {}

        public static int NoWindow=0x7f14016b;

        public static int Theme_AppCompat=0x7f1402a0;
    }

    private R() {}
}
