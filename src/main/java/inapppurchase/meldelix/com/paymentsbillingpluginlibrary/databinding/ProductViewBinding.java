/*
 * Gives typed access to the product_view layout: five required children looked up by ID, plus the
 * root ConstraintLayout exposed both as the root and as productView. inflate builds the layout and
 * hands it to bind. bind returns the binding or throws a NullPointerException that names the
 * resource of the first missing child.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import inapppurchase.meldelix.com.paymentsbillingpluginlibrary.R;

public final class ProductViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView productDescriptionView;

  @NonNull
  public final ImageView productImageView;

  @NonNull
  public final MaterialTextView productNameView;

  @NonNull
  public final MaterialTextView productPriceView;

  @NonNull
  public final MaterialTextView productTaxDescription;

  @NonNull
  public final ConstraintLayout productView;

  private ProductViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView productDescriptionView, @NonNull ImageView productImageView,
      @NonNull MaterialTextView productNameView, @NonNull MaterialTextView productPriceView,
      @NonNull MaterialTextView productTaxDescription, @NonNull ConstraintLayout productView) {
    this.rootView = rootView;
    this.productDescriptionView = productDescriptionView;
    this.productImageView = productImageView;
    this.productNameView = productNameView;
    this.productPriceView = productPriceView;
    this.productTaxDescription = productTaxDescription;
    this.productView = productView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProductViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the layout gets no layout parameters derived from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProductViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false the inflated layout is returned as is. With true it is added to
    // parent, which then must not be null.
    View root = inflater.inflate(R.layout.product_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProductViewBinding bind(@NonNull View rootView) {
    int id;
    // A null result breaks out with id set to the lookup that failed. For instance, if the price
    // view is absent, id is R.id.product_price_view and its resource name goes into the message.
    missingId: {
      id = R.id.product_description_view;
      MaterialTextView productDescriptionView = ViewBindings.findChildViewById(rootView, id);
      if (productDescriptionView == null) {
        break missingId;
      }

      id = R.id.product_image_view;
      ImageView productImageView = ViewBindings.findChildViewById(rootView, id);
      if (productImageView == null) {
        break missingId;
      }

      id = R.id.product_name_view;
      MaterialTextView productNameView = ViewBindings.findChildViewById(rootView, id);
      if (productNameView == null) {
        break missingId;
      }

      id = R.id.product_price_view;
      MaterialTextView productPriceView = ViewBindings.findChildViewById(rootView, id);
      if (productPriceView == null) {
        break missingId;
      }

      id = R.id.product_tax_description;
      MaterialTextView productTaxDescription = ViewBindings.findChildViewById(rootView, id);
      if (productTaxDescription == null) {
        break missingId;
      }

      // The root layout is itself the product view
      ConstraintLayout productView = (ConstraintLayout) rootView;

      // rootView is passed twice, so getRoot() and productView return the same object.
      // ViewBindings.findChildViewById searches only below the root, which is why the root is
      // taken directly and gets no missing-ID check.
      return new ProductViewBinding((ConstraintLayout) rootView, productDescriptionView,
          productImageView, productNameView, productPriceView, productTaxDescription, productView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
