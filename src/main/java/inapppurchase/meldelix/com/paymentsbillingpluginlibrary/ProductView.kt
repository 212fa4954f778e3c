package inapppurchase.meldelix.com.paymentsbillingpluginlibrary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import inapppurchase.meldelix.com.paymentsbillingpluginlibrary.databinding.ProductViewBinding
import java.net.URL
import kotlin.io.readBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * UI container to hold product information/description and all product purchase related UI elements
 *
 * Accept image and title/description in the view directly
 */
class ProductView(context: Context, attrs: AttributeSet): ConstraintLayout(context, attrs) {
    // View Binding instance
    private val binding: ProductViewBinding

    companion object {
        private const val LOG_TAG = "ProductView"
    }

    /**
     * Inflated and attached to this view once at construction, so every setter below can reach the
     * child views without a null check.
     */
    init {
        // Set up view binding
        this.binding = ProductViewBinding.inflate(LayoutInflater.from(context), this, true)
    }

    // SET POTENTIAL PRODUCT IMAGES
    var productImageUrl = ""
        set(imageUrl) {
            field = imageUrl
            // An empty URL hides the image instead of starting a download that would only fail.
            if (field.isEmpty()) {
                binding.productImageView.visibility = GONE
            } else {
                // This outer catch covers only a failure to start the coroutine; errors inside the
                // coroutine are handled by the inner catch.
                try {
                    // we need to make a new coroutine to handle the image
                    CoroutineScope(Dispatchers.Default).launch {
                        // Any failure while downloading, decoding or setting the bitmap is logged
                        // and hides the image, so a bad URL never crashes the view.
                        try {
                            // Get the bitmap
                            val productImage = getImageFromURL(URL(imageUrl))
                            // We have to change things on the main thread, so use a different context
                            loadImageIntoImageView(productImage)

                            // Visibility changes touch the view hierarchy, so they are made on the
                            // main thread, after the bitmap is set.
                            withContext(Dispatchers.Main) {
                                binding.productImageView.visibility = VISIBLE
                            }
                        } catch (e: Exception) {
                            Log.w(LOG_TAG, "Could not load image: $e")
                            withContext(Dispatchers.Main) {
                                binding.productImageView.visibility = GONE
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w(LOG_TAG, "Could not load image: $e")
                    binding.productImageView.visibility = GONE
                }
            }
        }

    /* Download an image on a [Dispatchers.IO] context, off the main thread, and decode it */
    private suspend fun getImageFromURL(url: URL): Bitmap = withContext(Dispatchers.IO) {
        // Open a stream to download the image
        val bytes = url.readBytes()
        // The bytes are decoded in memory after the whole download finishes.
        return@withContext BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /* Set the provided bitmap into the productImageView on a main thread context */
    private suspend fun loadImageIntoImageView(productImage: Bitmap) = withContext(Dispatchers.Main) {
        binding.productImageView.setImageBitmap(productImage)
        binding
    }


    // SET POTENTIAL PRODUCT TITLE
    // Set binding productNameView text value just through setter
    var productName = ""
        set(name) {
            field = name
            binding.productNameView.text = name
        }

    // SET POTENTIAL PRODUCT DESCRIPTION
    // set binding product description text value + visibility with setter
    var productDescription = ""
        set(description) {
            field = description
            with(binding) {
                // Without a description the name is given the larger price text size, so the name
                // still fills the space.
                if (field.isEmpty()) {
                    productDescriptionView.visibility = GONE
                    // if no description, then increase title size
                    binding.productNameView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                            resources.getDimension(R.dimen.product_price_text
                            )
                    )
                } else {
                    // Set only when non-empty; the visibility is left as it is.
                    productDescriptionView.text = field
                }
            }
        }

    // SET POTENTIAL PRICE TEXT
    // set up with fields and bindings
    var productPrice = ""
        set(price) {
            field = price
            binding.productPriceView.text = field
        }

    // SET POTENTIAL TAX DESCRIPTION TEXT
    var productTaxDescription = ""
        set(taxDescription) {
            field = taxDescription
            with(binding) {
                // An empty tax description hides its view; otherwise only the text is set.
                if (field.isEmpty()) {
                    productTaxDescription.visibility = GONE
                } else {
                    productTaxDescription.text = field
                }
            }
        }
}
