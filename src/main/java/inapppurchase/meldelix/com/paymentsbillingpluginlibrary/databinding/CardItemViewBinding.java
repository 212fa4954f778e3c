/*
 * Gives typed access to the four child views of the card_item_view layout under its
 * ConstraintLayout root. inflate creates the layout and passes it to bind. bind looks up each
 * required child by ID and throws a NullPointerException naming the first ID it cannot find.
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

public final class CardItemViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView cardBrandImage;

  @NonNull
  public final MaterialTextView cardFinalDigitsText;

  @NonNull
  public final MaterialTextView defaultCardText;

  @NonNull
  public final ImageView endChevronButton;

  private CardItemViewBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView cardBrandImage,
      @NonNull MaterialTextView cardFinalDigitsText, @NonNull MaterialTextView defaultCardText,
      @NonNull ImageView endChevronButton) {
    this.rootView = rootView;
    this.cardBrandImage = cardBrandImage;
    this.cardFinalDigitsText = cardFinalDigitsText;
    this.defaultCardText = defaultCardText;
    this.endChevronButton = endChevronButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build matching layout parameters, but attaching is
    // done separately. That keeps root as the inflated layout rather than the parent, and parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.card_item_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardItemViewBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the ID just tried,
    // so the message below names that one view. If all four views are found, the block returns
    // instead.
    missingId: {
      id = R.id.card_brand_image;
      ImageView cardBrandImage = ViewBindings.findChildViewById(rootView, id);
      if (cardBrandImage == null) {
        break missingId;
      }

      id = R.id.card_final_digits_text;
      MaterialTextView cardFinalDigitsText = ViewBindings.findChildViewById(rootView, id);
      if (cardFinalDigitsText == null) {
        break missingId;
      }

      id = R.id.default_card_text;
      MaterialTextView defaultCardText = ViewBindings.findChildViewById(rootView, id);
      if (defaultCardText == null) {
        break missingId;
      }

      id = R.id.end_chevron_button;
      ImageView endChevronButton = ViewBindings.findChildViewById(rootView, id);
      if (endChevronButton == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; otherwise a ClassCastException
      // is thrown.
      return new CardItemViewBinding((ConstraintLayout) rootView, cardBrandImage,
          cardFinalDigitsText, defaultCardText, endChevronButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
