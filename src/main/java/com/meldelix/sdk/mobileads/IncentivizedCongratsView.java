/*
 * Web view for the rewarded congratulations screen. It sizes and centres itself from the display
 * density, loads one of two raw HTML templates, and tells its delegate when the page asks to be
 * dismissed. With prize data, each map entry fills a matching marker in the prize template;
 * without it, the default template is loaded unchanged.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import io.embrace.android.embracesdk.internal.instrumentation.bytecode.WebViewClientBytecodeEntrypoint;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/* package */ class IncentivizedCongratsView extends WebAdView {

  public interface Fields {
    /**
     * Format for the regex that finds a template marker; %s is the key, %% becomes %, and the
     * braces are escaped, so key "coins" matches {% coins %}.
     */
    String TEMPLATE_MODIFIER_FORMAT = "\\{%% %s %%\\}";

    String TYPE = "type";
    String VALUE = "value";
  }

  public interface COMMANDS {
    String W2E_DISMISS = "zapbridge://w2eCongratsDismiss";
  }

  public interface KnownDimensions {
    float W2E_CONGRATS_SCREEN_WIDTH_HTML = 500.0f;
    float W2E_CONGRATS_SCREEN_HEIGHT_HTML = 400.0f;
    float W2E_CONGRATS_SCREEN_WIDTH = 400.0f;
    float W2E_CONGRATS_SCREEN_HEIGHT = 320.0f;
    float W2E_CONGRATS_SCREEN_BORDER = 16.0f;
  }

  interface CongratsViewDelegate {
    void onViewDismissed();
  }

  private Context mContext;
  private CongratsViewDelegate mDelegate;

  IncentivizedCongratsView(Context context, CongratsViewDelegate delegate) {
    super(context);
    mDelegate = delegate;
    mContext = context;

    setWebViewClient(new DefaultWebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any URL containing the dismiss command is consumed and reported to the delegate; other
        // URLs fall through to the default client.
        if (url.contains(COMMANDS.W2E_DISMISS)) {
          if (mDelegate != null) {
            mDelegate.onViewDismissed();
          }
          return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        WebViewClientBytecodeEntrypoint.onPageStarted(url);
      }
    });

    // Density relative to 240 dpi, e.g. 480 dpi gives 2.0, so the view is 400*2+16*2 = 832 px wide
    // and 320*2+32 = 672 px high.
    float scale = mContext.getResources().getDisplayMetrics().densityDpi / 240.0f;

    // the border is added unscaled on both sides
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(KnownDimensions.W2E_CONGRATS_SCREEN_WIDTH * scale + KnownDimensions.W2E_CONGRATS_SCREEN_BORDER * 2),
        (int)(KnownDimensions.W2E_CONGRATS_SCREEN_HEIGHT * scale + KnownDimensions.W2E_CONGRATS_SCREEN_BORDER * 2));
    params.addRule(RelativeLayout.CENTER_IN_PARENT);

    setLayoutParams(params);
    // Initial zoom in percent fits the 500-wide HTML page plus borders onto the view width: with
    // scale 2.0 this is 832*100/532, about 156.
    setInitialScale((int) ((KnownDimensions.W2E_CONGRATS_SCREEN_WIDTH * scale + KnownDimensions.W2E_CONGRATS_SCREEN_BORDER * 2) * 100.f / (KnownDimensions.W2E_CONGRATS_SCREEN_WIDTH_HTML + KnownDimensions.W2E_CONGRATS_SCREEN_BORDER * 2)));
    getSettings().setLoadWithOverviewMode(true);
    setBackgroundColor(Color.TRANSPARENT);
    setScrollingEnabled(false);
  }

  void loadData(Map<String, String> prizes) {

    String baseUrl = null;
    String data = "";
    if (prizes == null) {
      data = ZMobileAdUtils.readRawTextFile(mContext, AdResource.raw.w2e_congrats_default.id(mContext));
    } else {
      data = ZMobileAdUtils.readRawTextFile(mContext, AdResource.raw.w2e_congrats.id(mContext));
      Set set = prizes.entrySet();
      Iterator i = set.iterator();
      while (i.hasNext()) {

        Map.Entry prizeEntry = (Map.Entry)i.next();
        // Each key fills its template marker "{% key %}" and the value is inserted literally,
        // so "$" or "\" in a prize value are kept as they are.
        data = data.replaceAll(String.format(Fields.TEMPLATE_MODIFIER_FORMAT, prizeEntry.getKey()), Matcher.quoteReplacement((String) prizeEntry.getValue()));
      }
    }
    loadHTMLData(baseUrl, data);
  }
}
