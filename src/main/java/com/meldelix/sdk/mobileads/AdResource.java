/*
 * Groups the ad SDK's Android resources by type and resolves them by name at runtime against the
 * host app's package, rather than through compiled R constants. Each AdResourceId holds a resource
 * name and type and caches the integer id after its first successful lookup. Colors and strings
 * are plain literal constants with no lookup.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.util.AdLog;

interface AdResource {

    /**
     * Only code inside AdResource can build these, because the constructor is private. Each
     * instance below is a shared static constant, so its cached id is shared by every caller.
     */
    class AdResourceId {

        private static final String LOG_TAG = "AdResourceId";
        private final String mName;
        private final String mDefType;
        /**
         * Zero means not resolved yet, matching what getIdentifier returns when no resource
         * matches.
         */
        private int mId = 0;

        private AdResourceId(String name, String defType) {
            mName = name;
            mDefType = defType;
        }

        /**
         * Looks the resource up only while the cached id is still zero. A missing resource is
         * therefore looked up and logged again on every call, while a found one is looked up once.
         * Callers get 0 when nothing matches and must handle it.
         */
        public int id(Context context) {
            if (mId == 0) {
                // Uses the context's own package name, so the resource must be packaged in the app
                // that hosts the SDK.
                mId = context.getResources().getIdentifier(mName, mDefType, context.getPackageName());
            }
            if (mId == 0) {
                AdLog.d(LOG_TAG, "Unable to find resource: " + mDefType + "/" + mName);
            }


            return mId;
        }

    }

    interface layout {
        /**
         * Equals the type string that each entry below passes as a literal.
         */
        public final static String LAYOUT = "layout";

        /**
         * The power bar layout.
         */
        static final AdResourceId power_bar = new AdResourceId("power_bar", "layout");

        /**
         * The timer layout.
         */
        static final AdResourceId timer = new AdResourceId("timer", "layout");

        /**
         * The Redirect Activity Layout
         */
        static final AdResourceId redirect = new AdResourceId("redirect", "layout");
    }

    interface id {
        public final static String ID = "id";
        // Power bar button
        public static final AdResourceId powerBar = new AdResourceId("powerBar", "id");
        // Timer animation image
        public static final AdResourceId timerAnimationLayout = new AdResourceId("timerAnimationLayout", "id");
        public static final AdResourceId timerAnimationView = new AdResourceId("timerAnimationView", "id");
        // Timer label
        public static final AdResourceId timerLabel = new AdResourceId("timerLabel", "id");
        public static final AdResourceId timerLabelLayout = new AdResourceId("timerLabelLayout", "id");

        // Redirect button
        public static final AdResourceId redirectButton = new AdResourceId("redirectButton", "id");

    }

    interface drawable {
        public final static String DRAWABLE = "drawable";
        public static final AdResourceId btn_close_on = new AdResourceId("btn_close_on", "drawable");
        public static final AdResourceId btn_close_off = new AdResourceId("btn_close_off", "drawable");
        /**
         * The looked-up name, gray_close_button_off, differs from the field name; lookups use the
         * string.
         */
        public static final AdResourceId btn_gray_close_off = new AdResourceId("gray_close_button_off", "drawable");
        public static final AdResourceId btn_gray_close_on = new AdResourceId("gray_close_button_on", "drawable");
        public static final AdResourceId timer_circle = new AdResourceId("timer_circle", "drawable");
    }

    interface color {
       /**
        * A packed ARGB value with full alpha, used directly as a color rather than as a resource
        * id.
        */
       public static final int navy_blue = 0xff264681;
    }

    interface anim {
        public final static String ANIM = "anim";
        /**
         * Timer spinner animation
         */
        public static final AdResourceId timer_rotate = new AdResourceId("timer_rotate", "anim");
        /**
         * Fade in animation
         */
        public static final AdResourceId fade_in = new AdResourceId("fade_in", "anim");
        /**
         * Fade out animation
         */
        public static final AdResourceId fade_out = new AdResourceId("fade_out", "anim");
    }

    interface string {
        /**
         * These are fixed English literals, so they are not localized through Android resources.
         */
        public static final String interstitial_loading_message = "Loading...";
        public static final String default_w2e_confirm_dismiss_message = "Are you sure you want to exit? You won't get the reward.";
        public static final String default_w2e_confirm_dismiss_stop_button = "Yes";
        public static final String default_w2e_confirm_dismiss_resume_button = "No";

        public static final String default_click_through_message = "Visit Site";
    }

    interface raw {
        public final static String RAW = "raw";
        /**
         * Raw entries resolve like the others, giving an id, not the file's contents.
         */
        static final AdResourceId w2e_congrats = new AdResourceId("w2e_congrats", "raw");
        static final AdResourceId w2e_congrats_default = new AdResourceId("w2e_congrats_default", "raw");
        static final AdResourceId zmraid = new AdResourceId("zmraid", "raw");
        static final AdResourceId mraid_ext = new AdResourceId("mraid_ext", "raw");
        static final AdResourceId mraid_internal = new AdResourceId("mraid_internal", "raw");
    }
}
