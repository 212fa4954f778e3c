package inapppurchase.meldelix.com.paymentsbillingpluginlibrary;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int additional_text_color = 2131099678;

    public static int bottomsheet_background_color = 2131099716;

    public static int button_background_active = 2131099727;

    public static int button_background_inactive = 2131099728;

    public static int button_state_colors = 2131099731;

    public static int button_text_active = 2131099732;

    public static int button_text_inactive = 2131099733;

    public static int button_text_state_colors = 2131099734;

    public static int chevron_tint = 2131099741;

    public static int delete_button_background = 2131099770;

    public static int divider_background = 2131099813;

    public static int error_text = 2131099817;

    public static int fragment_shadow_background = 2131099828;

    public static int important_text_color = 2131099863;

    public static int info_view_background = 2131099864;

    public static int transparent = 2131100752;
  }

  public static final class dimen {
    private dimen() {}

    public static int list_item_spacing = 2131165467;

    public static int list_item_spacing_half = 2131165468;

    public static int product_description_text = 2131166270;

    public static int product_name_text = 2131166271;

    public static int product_price_text = 2131166272;
  }

  public static final class drawable {
    private drawable() {}

    public static int baseline_chevron_right_24 = 2131230928;

    public static int outline_close_24 = 2131231429;

    public static int terms_border = 2131231652;
  }

  public static final class id {
    private id() {}

    public static int cancel_button = 2131361980;

    public static int card_brand_image = 2131361981;

    public static int card_final_digits_text = 2131361983;

    public static int checkout_layout = 2131362003;

    public static int checkout_product_view = 2131362004;

    public static int checkout_scrollview = 2131362005;

    public static int checkout_view = 2131362006;

    public static int currently_selected_card = 2131362057;

    public static int default_card_text = 2131362079;

    public static int end_chevron_button = 2131362124;

    public static int loading_indicator = 2131362413;

    public static int pay_now_button = 2131362751;

    public static int product_description_view = 2131362821;

    public static int product_image_view = 2131362822;

    public static int product_name_view = 2131362823;

    public static int product_price_view = 2131362824;

    public static int product_tax_description = 2131362825;

    public static int product_view = 2131362826;

    public static int receipt_email_field = 2131362833;

    public static int terms_consent_text_field = 2131362963;

    public static int tos_privacy_acknowledgement_text_view = 2131363011;

    public static int touch_outside = 2131363012;
  }

  public static final class layout {
    private layout() {}

    public static int card_item_view = 2131558445;

    public static int product_view = 2131558685;

    public static int stripe_billing_activity = 2131558701;
  }

  public static final class string {
    private string() {}

    public static int add_payment_method = 2131951664;

    public static int checkout = 2131951701;

    public static int default_card_number = 2131951757;

    public static int default_price = 2131951760;

    public static int email = 2131951782;

    public static int email_invalid = 2131951783;

    public static int email_required = 2131951784;

    public static int example_product_description = 2131951792;

    public static int example_product_text = 2131951793;

    public static int example_tax_description = 2131951794;

    public static int pay_now = 2131952099;

    public static int preferred_card_text = 2131952112;

    public static int privacy_policy_link = 2131952113;

    public static int refund_policy_link = 2131952121;

    public static int terms_and_conditions_text = 2131952545;

    public static int terms_of_service_link = 2131952546;

    public static int terms_text = 2131952547;
  }

  public static final class style {
    private style() {}

    public static int MeldelixStripeBillingTheme = 2132018438;
  }
}
