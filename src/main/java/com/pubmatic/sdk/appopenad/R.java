package com.pubmatic.sdk.appopenad;

public final class R {
    private R() {}

    public static final class animator {
        public static int pob_progress_animator = 2130837538;

        private animator() {}
    }

    public static final class color {
        public static int pob_app_name_text_color = 2131100589;
        public static int pob_app_open_header_bg = 2131100590;
        public static int pob_background_white = 2131100591;
        public static int pob_button_background = 2131100592;
        public static int pob_button_pressed = 2131100593;
        public static int pob_content_background = 2131100594;
        public static int pob_custom_page_background_color = 2131100598;
        public static int pob_forward_arrow_blue = 2131100599;
        public static int pob_forward_arrow_color = 2131100600;
        public static int pob_forward_text_color = 2131100601;
        public static int pob_forward_text_gray = 2131100602;
        public static int pob_semi_transparent_color = 2131100609;
        public static int pob_spinner_background = 2131100611;

        private color() {}
    }

    public static final class dimen {
        public static int pob_app_icon_margin_end = 2131166135;
        public static int pob_app_icon_size = 2131166136;
        public static int pob_app_name_max_width = 2131166137;
        public static int pob_app_name_text_size = 2131166138;
        public static int pob_content_padding = 2131166143;
        public static int pob_continue_text_margin_end = 2131166144;
        public static int pob_continue_text_size = 2131166145;
        public static int pob_forward_arrow_margin_end = 2131166215;
        public static int pob_forward_arrow_size = 2131166216;
        public static int pob_forward_btn_margin_start = 2131166217;
        public static int pob_forward_btn_padding_end = 2131166218;
        public static int pob_forward_btn_padding_start = 2131166219;
        public static int pob_forward_btn_size = 2131166220;
        public static int pob_header_bottom_margin = 2131166221;
        public static int pob_header_height = 2131166222;
        public static int pob_header_item_spacing = 2131166223;
        public static int pob_header_left_corner_radius = 2131166224;
        public static int pob_header_padding = 2131166225;
        public static int pob_header_padding_start = 2131166226;
        public static int pob_header_right_corner_radius = 2131166227;
        public static int pob_header_width = 2131166228;
        public static int pob_loading_indicator_margin_end = 2131166242;
        public static int pob_vector_icon_height = 2131166260;
        public static int pob_vector_icon_width = 2131166261;
        public static int pob_webview_corner_radius = 2131166262;

        private dimen() {}
    }

    public static final class drawable {
        public static int pob_circular_progress_drawable = 2131231437;
        public static int pob_header_rounded_background = 2131231442;
        public static int pob_ic_forward_arrow_blue = 2131231450;
        public static int pob_webview_rounded_background = 2131231464;

        private drawable() {}
    }

    public static final class id {
        public static int pob_app_icon = 2131362759;
        public static int pob_app_name = 2131362760;
        public static int pob_app_open_forward_btn = 2131362761;
        public static int pob_app_open_forward_icon = 2131362762;
        public static int pob_content_container = 2131362764;
        public static int pob_continue_to_app = 2131362765;
        public static int pob_header_action_container = 2131362777;
        public static int pob_header_container = 2131362778;
        public static int pob_loading_indicator = 2131362785;

        private id() {}
    }

    public static final class layout {
        public static int pob_app_open_ad_container = 2131558657;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131951666;
        public static int pob_app_icon_description = 2131952105;
        public static int pob_continue_to_app = 2131952106;
        public static int pob_forward_button_description = 2131952107;
        public static int pob_loading_progress_description = 2131952108;

        private string() {}
    }
}
