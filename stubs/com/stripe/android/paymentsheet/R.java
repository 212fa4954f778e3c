// Stand-in for the R class of Stripe's Android SDK (com.stripe.android.paymentsheet.R): the one
// drawable the code names. Its placeholder is src/main/res/drawable/stripe_ic_paymentsheet_card_unknown.xml,
// whose id is pinned in src/main/res/values/public.xml.
package com.stripe.android.paymentsheet;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int stripe_ic_paymentsheet_card_unknown = 0x7f0803a5;
  }
}
