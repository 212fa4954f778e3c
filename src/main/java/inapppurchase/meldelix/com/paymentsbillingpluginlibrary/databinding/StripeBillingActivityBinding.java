/*
 * Binds the stripe_billing_activity layout, whose root is a CoordinatorLayout, to twelve typed
 * fields. These cover buttons, text fields, a scroll container, a progress indicator and the
 * plugin's own ProductView and CardItem views. inflate builds the layout and calls bind, which
 * resolves each child by ID in a fixed order. It throws a NullPointerException naming the first ID
 * not found, so a binding exists only when all twelve views are present.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;

import inapppurchase.meldelix.com.paymentsbillingpluginlibrary.CardItem;
import inapppurchase.meldelix.com.paymentsbillingpluginlibrary.ProductView;
import inapppurchase.meldelix.com.paymentsbillingpluginlibrary.R;

public final class StripeBillingActivityBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton cancelButton;

  @NonNull
  public final ConstraintLayout checkoutLayout;

  @NonNull
  public final ProductView checkoutProductView;

  @NonNull
  public final NestedScrollView checkoutScrollview;

  @NonNull
  public final TextView checkoutView;

  @NonNull
  public final CardItem currentlySelectedCard;

  @NonNull
  public final CircularProgressIndicator loadingIndicator;

  @NonNull
  public final MaterialButton payNowButton;

  @NonNull
  public final TextInputLayout receiptEmailField;

  @NonNull
  public final TextView termsConsentTextField;

  @NonNull
  public final TextView tosPrivacyAcknowledgementTextView;

  /**
   * Typed as a plain View, so any view class under touch_outside satisfies the binding.
   */
  @NonNull
  public final View touchOutside;

  private StripeBillingActivityBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton cancelButton, @NonNull ConstraintLayout checkoutLayout,
      @NonNull ProductView checkoutProductView, @NonNull NestedScrollView checkoutScrollview,
      @NonNull TextView checkoutView, @NonNull CardItem currentlySelectedCard,
      @NonNull CircularProgressIndicator loadingIndicator, @NonNull MaterialButton payNowButton,
      @NonNull TextInputLayout receiptEmailField, @NonNull TextView termsConsentTextField,
      @NonNull TextView tosPrivacyAcknowledgementTextView, @NonNull View touchOutside) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.checkoutLayout = checkoutLayout;
    this.checkoutProductView = checkoutProductView;
    this.checkoutScrollview = checkoutScrollview;
    this.checkoutView = checkoutView;
    this.currentlySelectedCard = currentlySelectedCard;
    this.loadingIndicator = loadingIndicator;
    this.payNowButton = payNowButton;
    this.receiptEmailField = receiptEmailField;
    this.termsConsentTextField = termsConsentTextField;
    this.tosPrivacyAcknowledgementTextView = tosPrivacyAcknowledgementTextView;
    this.touchOutside = touchOutside;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StripeBillingActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated views get no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StripeBillingActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed to the inflater, so root is the CoordinatorLayout itself. When
    // attachToParent is true it is added afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.stripe_billing_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StripeBillingActivityBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so after a break it holds the ID that failed.
    missingId: {
      id = R.id.cancel_button;
      ImageButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.checkout_layout;
      ConstraintLayout checkoutLayout = ViewBindings.findChildViewById(rootView, id);
      if (checkoutLayout == null) {
        break missingId;
      }

      id = R.id.checkout_product_view;
      // The found view is assigned to the custom ProductView type, so a different view class under
      // this ID throws ClassCastException rather than breaking out.
      ProductView checkoutProductView = ViewBindings.findChildViewById(rootView, id);
      if (checkoutProductView == null) {
        break missingId;
      }

      id = R.id.checkout_scrollview;
      NestedScrollView checkoutScrollview = ViewBindings.findChildViewById(rootView, id);
      if (checkoutScrollview == null) {
        break missingId;
      }

      id = R.id.checkout_view;
      TextView checkoutView = ViewBindings.findChildViewById(rootView, id);
      if (checkoutView == null) {
        break missingId;
      }

      id = R.id.currently_selected_card;
      // The same rule applies to the custom CardItem type: the ID must exist and the view must be
      // a CardItem.
      CardItem currentlySelectedCard = ViewBindings.findChildViewById(rootView, id);
      if (currentlySelectedCard == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      CircularProgressIndicator loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      // If this view is absent, id is R.id.pay_now_button and the message names it, even though
      // the seven lookups before it succeeded.
      id = R.id.pay_now_button;
      MaterialButton payNowButton = ViewBindings.findChildViewById(rootView, id);
      if (payNowButton == null) {
        break missingId;
      }

      id = R.id.receipt_email_field;
      TextInputLayout receiptEmailField = ViewBindings.findChildViewById(rootView, id);
      if (receiptEmailField == null) {
        break missingId;
      }

      id = R.id.terms_consent_text_field;
      TextView termsConsentTextField = ViewBindings.findChildViewById(rootView, id);
      if (termsConsentTextField == null) {
        break missingId;
      }

      id = R.id.tos_privacy_acknowledgement_text_view;
      TextView tosPrivacyAcknowledgementTextView = ViewBindings.findChildViewById(rootView, id);
      if (tosPrivacyAcknowledgementTextView == null) {
        break missingId;
      }

      id = R.id.touch_outside;
      View touchOutside = ViewBindings.findChildViewById(rootView, id);
      if (touchOutside == null) {
        break missingId;
      }

      // The cast needs the layout root to be a CoordinatorLayout, and getRoot returns that same
      // object.
      return new StripeBillingActivityBinding((CoordinatorLayout) rootView, cancelButton,
          checkoutLayout, checkoutProductView, checkoutScrollview, checkoutView,
          currentlySelectedCard, loadingIndicator, payNowButton, receiptEmailField,
          termsConsentTextField, tosPrivacyAcknowledgementTextView, touchOutside);
    }
    // getResourceName turns the numeric ID into its package:type/name form, which is what the
    // exception message shows.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
