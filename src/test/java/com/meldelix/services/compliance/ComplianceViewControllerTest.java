/*
 * Tests ComplianceViewController, which opens the compliance gate in ComplianceWebViewActivity and
 * routes messages between the gate page and an IComplianceGateListener. display starts the gate
 * activity by hand from the recorded intent and finds its ComplianceWebViewFragment and WebView.
 * Each test then drives the WebView client or the "Android" JavaScript bridge. The listener's
 * string callbacks collect into messages and its result callbacks into results. The tests cover
 * page load and bridge messages, native-to-page script calls with their error replies, dismissal,
 * and which network and HTTP errors close the gate with code -2.
 */
package com.meldelix.services.compliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import com.unity3d.player.UnityPlayerActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * A WebView under Robolectric loads nothing and runs no script: the tests play the page by driving
 * the web client and the "Android" bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class ComplianceViewControllerTest {
  /**
   * The gate page's own address; errors for it close the gate, unlike errors for other URLs on the
   * same host.
   */
  private static final String GATE_URL = "https://gate.example.test/age";

  private final List<String> messages = new ArrayList<>();
  private final List<ComplianceGateResult> results = new ArrayList<>();
  private UnityPlayerActivity unity;
  private ComplianceViewController controller;
  private ComplianceWebViewActivity gate;
  private ComplianceWebViewFragment fragment;
  private WebView webView;

  @Before
  public void setUp() {
    // The controller gets a supplier of this activity and starts the gate from it, so the start
    // request is recorded on this activity's shadow.
    unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    controller = new ComplianceViewController(() -> unity, new IComplianceGateListener() {
      @Override
      public void onResponseReceived(String response) {
        messages.add(response);
      }

      @Override
      public void onResponseReceived(ComplianceGateResult result) {
        results.add(result);
      }
    });
  }

  /** DisplayWebView, then Android's part: the started activity comes up. */
  private void display(String payload) {
    controller.DisplayWebView(GATE_URL, payload);
    // Robolectric only records the start request, so the gate activity is built here from that
    // intent.
    Intent started = shadowOf(unity).getNextStartedActivity();
    gate = Robolectric.buildActivity(ComplianceWebViewActivity.class, started).setup().get();
    // Idling the main looper lets pending fragment work run before the fragment is looked up by
    // its tag.
    shadowOf(Looper.getMainLooper()).idle();
    fragment = (ComplianceWebViewFragment) gate.getSupportFragmentManager()
        .findFragmentByTag(ComplianceWebViewFragment.WEBVIEW_TAG);
    // The fragment's root view is the WebView itself.
    webView = (WebView) fragment.getView();
  }

  private ShadowWebView page() {
    return shadowOf(webView);
  }

  /**
   * Expects exactly one failed result with code -2, then idles so the fragment removal runs before
   * checking that the gate is gone and finishing.
   */
  private void assertClosedWithNetworkError() {
    assertEquals(1, results.size());
    assertEquals(-2, results.get(0).getErrorCode());
    assertFalse(results.get(0).isSuccess());
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(fragment.isAdded());
    assertTrue(gate.isFinishing());
  }

  @Test
  public void displayWebViewShowsTheGateAndPageMessagesReachTheListener() {
    display(null);

    assertTrue(fragment.getDialog().isShowing());
    assertEquals(GATE_URL, page().getLastLoadedUrl());
    page().getWebViewClient().onPageFinished(webView, GATE_URL);
    // Once the page has finished, the controller injects script through a javascript: URL, which
    // shows up as the last loaded URL.
    assertTrue(page().getLastLoadedUrl().startsWith("javascript:"));
    ComplianceWebViewActivity.ComplianceGateJavascriptHandler bridge =
        (ComplianceWebViewActivity.ComplianceGateJavascriptHandler) page().getJavascriptInterface("Android");
    // loadEvent("loaded") reaches the listener as a Loaded action message, while
    // javascriptToNative passes its JSON through unchanged; neither produces a result.
    bridge.loadEvent("loaded");
    bridge.javascriptToNative("{\"action\":\"AgeSubmitted\"}");

    assertEquals(List.of("{\"action\":\"Loaded\"}", "{\"action\":\"AgeSubmitted\"}"), messages);
    assertTrue(results.isEmpty());
  }

  @Test
  public void nativeToJavascriptHandsThePayloadToThePageAndReportsItsScriptError() {
    display("{\"locale\":\"en\"}");

    controller.NativeToJavascript("{\"action\":\"Refresh\"}");
    // The script is evaluated through the main looper, so the looper is idled before the evaluated
    // script is read.
    shadowOf(Looper.getMainLooper()).idle();

    // The payload is escaped into a JavaScript string literal and passed to executeNative.
    assertEquals("executeNative(\"{\\\"action\\\":\\\"Refresh\\\"}\");", page().getLastEvaluatedJavascript());
    // A "null" script result counts as success and reports nothing, while a quoted string result
    // is unquoted and reported as a failure with code -1.
    page().getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(results.isEmpty());
    page().getLastEvaluatedJavascriptCallback().onReceiveValue("\"Error:  TypeError: x\"");
    assertEquals(1, results.size());
    assertEquals(-1, results.get(0).getErrorCode());
    assertEquals("Error:  TypeError: x", results.get(0).getErrorMessage());
  }

  @Test
  public void dismissWebViewFragmentClosesTheGate() {
    display(null);

    controller.DismissWebViewFragment();
    shadowOf(Looper.getMainLooper()).idle();

    // Dismissing removes the fragment and finishes the activity without sending any result.
    assertFalse(fragment.isAdded());
    assertTrue(gate.isFinishing());
    assertTrue(results.isEmpty());
  }

  @Test
  public void networkErrorReportsFailedResultAndClosesTheGate() {
    display(null);

    // a missing favicon is no failure of the gate
    page().getWebViewClient().onReceivedError(webView, -2, "not found", "https://gate.example.test/favicon.ico");
    assertTrue(results.isEmpty());
    // A failure of the gate URL itself counts as a network error.
    page().getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", GATE_URL);

    assertClosedWithNetworkError();
  }

  @Test
  public void httpErrorsOfTheAgeServiceAreLeftToThePageOthersCloseTheGate() {
    display(null);
    WebResourceResponse notFound = new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null);

    // A 404 from the age-check API path is left to the page, as is the favicon's; only the gate
    // URL's own error closes the gate.
    page().getWebViewClient().onReceivedHttpError(webView, request("https://api.example.test/vendor/age/check"), notFound);
    page().getWebViewClient().onReceivedHttpError(webView, request("https://gate.example.test/favicon.ico"), notFound);
    assertTrue(results.isEmpty());
    page().getWebViewClient().onReceivedHttpError(webView, request(GATE_URL), notFound);

    assertClosedWithNetworkError();
  }

  /**
   * Builds a main-frame GET request for the URL, with no gesture, no redirect and no headers.
   */
  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
