/*
 * Runs the checkout flow end to end under Robolectric. The bridge's purchase call asks the Unity
 * activity to start the StripeBilling screen, and the test builds that screen from the recorded
 * intent, picks a payment option through the PaymentSheetUser test double and presses pay. The
 * screen then calls a local PurchaseServer, which records every call, and answers the game with
 * one InvokeCallback message for OnPurchase carrying data and an optional error. The tests cover
 * the screen's texts, e-mail checks, backend calls and retries, how backend answers and
 * cancellations map to error codes, blocked funding types, and the wallet and PayPal vendors.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.braintreepayments.api.PayPalClient;
import com.google.android.material.textfield.TextInputLayout;
import com.stripe.android.paymentsheet.PaymentSheetUser;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import purchasebackend.PurchaseServer;
import testsupport.UnityMessages;

/** The checkout job: StripeBillingBridge.purchase -> the StripeBilling screen -> backend -> sheet. */
@RunWith(RobolectricTestRunner.class)
public class StripeBillingCheckoutTest {
  /**
   * Callback ids given to the bridge; awaitReply accepts only the OnPurchase one.
   */
  private static final String CALLBACKS = "OnInit|OnProducts|OnPurchase|OnRestore|OnFinish|OnLog|OnUserData";
  /**
   * The card number used for every card pick; its last four digits appear on the screen.
   */
  private static final String CARD = "4242424242424242";

  private PurchaseServer server;
  private UnityPlayerActivity unityActivity;
  private UnityMessages unity;

  @Before
  public void setUp() throws Exception {
    // A fresh local server for each test; its address also prefixes the tracking URL.
    server = PurchaseServer.start();
    StripeBilling.setTrackingUrl(server + "/track/events");
    unityActivity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    // Set so the purchase call starts the screen from this activity, whose shadow then records the
    // intent.
    UnityPlayer.currentActivity = unityActivity;
    unity = new UnityMessages();
  }

  @After
  public void tearDown() {
    unity.close();
    server.stop();
    // The doubles' paid flags are static, so they are reset to keep one test's payment outcome
    // from leaking into the next.
    PaymentSheetUser.paid = false;
    PayPalClient.paid = false;
  }

  /**
   * Builds the checkout request JSON: one STRIPE vendor, plus an optional second vendor carrying
   * its own client secret and token, and http and init_http blocks pointing at the server's
   * purchase and purchase-init paths.
   */
  private String request(String requestId, String productId, String extraVendor) {
    String pricing = "{\"product_id\":\"" + productId + "\",\"currency\":\"usd\",\"price\":\"$0.99\",\"tax\":\"$0.08\","
        + "\"total\":\"$1.07\",\"description\":\"Sales tax included\",\"stripe_amount\":107,\"charge_amount\":1.07}";
    String http = "{\"url\":\"" + server + "/purchase\",\"headers\":{\"token\":\"tok-7\",\"appId\":\"TEST_APP_ID_1\"},"
        + "\"body\":{\"client_id\":42,\"device\":{\"store\":\"direct_pay_android\"}}}";
    // blocked_methods blocks prepaid cards for US users, which the blocked-funding test relies on.
    return "{\"vendors\":[{\"name\":\"STRIPE\",\"metadata\":{},\"attributes\":{},\"product_pricing\":" + pricing + "}"
        + (extraVendor == null ? "" : ",{\"name\":\"" + extraVendor + "\",\"metadata\":{},\"attributes\":"
            + "{\"payment_intent_client_secret\":\"pi_3Wallet_secret_77\",\"token\":\"sandbox_g42y39zw_348pk9cgf3bgyw2b\"},"
            + "\"product_pricing\":" + pricing + "}")
        + "],\"request\":{\"id\":\"" + requestId + "\"},"
        + "\"product\":{\"name\":\"Small gem pack\",\"id\":\"" + productId + "\",\"description\":\"100 gems\"},"
        + "\"user\":{\"email\":\"player@example.com\",\"localeCode\":\"en_US\",\"country\":\"US\"},"
        + "\"http\":" + http + ",\"init_http\":" + http.replace("/purchase\"", "/purchase/init\"") + ","
        + "\"localizations\":{\"checkout\":\"Checkout\",\"merchant\":\"Example\",\"pay_now\":\"Pay now\","
        + "\"pre_purchase_consent\":\"Terms\",\"email\":\"E-mail\",\"email_error\":\"Enter your e-mail\","
        + "\"email_invalid_error\":\"That e-mail is not valid\"},"
        + "\"blocked_methods\":[{\"country\":\"US\",\"type\":[\"PREPAID\"]}],"
        + "\"init_args\":{\"store\":\"direct_pay_android\",\"product_id\":\"" + productId + "\",\"request_id\":\""
        + requestId + "\",\"request_date\":\"2026-12-17\",\"client_id\":42,\"vendors\":[]}}";
  }

  /** Unity calls the bridge; Android starts the screen it asked for. */
  private StripeBilling openCheckout(String key, String requestJson) {
    // purchase only asks for the screen to start; the screen is built from the recorded intent,
    // and the looper is idled so its setup work runs.
    new StripeBillingBridge("BillingObject", CALLBACKS).purchase(key, requestJson);
    Intent intent = shadowOf(unityActivity).getNextStartedActivity();
    StripeBilling screen = Robolectric.buildActivity(StripeBilling.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return screen;
  }

  /**
   * Polls up to 1000 times, 10 ms apart (about ten seconds), idling the main looper each time,
   * because the reply only comes after the HTTP exchange with the local server.
   */
  private JSONObject[] awaitReply() throws Exception {
    for (int i = 0; i < 1000 && unity.last("InvokeCallback") == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    JSONObject envelope = new JSONObject(unity.last("InvokeCallback"));
    assertEquals("OnPurchase", envelope.getString("callbackId"));
    String error = envelope.getString("error");
    // Returns the data object first and the error second; an empty error string becomes null, so a
    // null second element means success.
    return new JSONObject[] {new JSONObject(envelope.getString("data")), error.isEmpty() ? null : new JSONObject(error)};
  }

  private List<String> calls(String prefix) {
    // Call records start with the method and path; callers add a trailing space to "POST
    // /purchase" so the match covers only that exact path.
    return server.calls().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
  }

  private static String text(StripeBilling screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static void pay(StripeBilling screen) {
    screen.findViewById(R.id.pay_now_button).performClick();
  }

  @Test
  public void cardCheckoutShowsTheProductThenGoesThroughTheBackendToAnUnpaidSheet() throws Exception {
    StripeBilling screen = openCheckout("pk_test_1", request("req-card-1", "com.example.gems.small", null));
    // The option list opens on its own once the screen is set up.
    assertTrue(PaymentSheetUser.isShowingOptions());
    PaymentSheetUser.pickCard(CARD, "US", "credit");

    assertEquals("Small gem pack", text(screen, R.id.product_name_view));
    assertEquals("$1.07", text(screen, R.id.product_price_view));
    assertEquals("Sales tax included", text(screen, R.id.product_tax_description));
    // Only the last four card digits are shown, after a dotted prefix.
    assertEquals("····4242", text(screen, R.id.card_final_digits_text));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pay_now_button).getVisibility());
    // The receipt e-mail is prefilled from the request's user.
    assertEquals("player@example.com",
        ((TextInputLayout) screen.findViewById(R.id.receipt_email_field)).getEditText().getText().toString());

    pay(screen);
    JSONObject[] reply = awaitReply();
    // The double's paid flag is false, so the sheet reports an unpaid intent, which arrives as
    // code 20001 alongside the vendor, intent id and payment method id.
    assertEquals(20001, reply[1].getInt("errorCode"));
    assertTrue(reply[1].getString("errorMessage").endsWith("was not paid"));
    assertEquals("STRIPE", reply[0].getString("vendor"));
    assertTrue(reply[0].getString("intentId").startsWith("pi_"));
    assertTrue(reply[0].getString("id").startsWith("pm_"));
    // The init PATCH carries the entered e-mail and the chosen vendor, and the POST then carries
    // the payment method id that the reply reports.
    String init = calls("PATCH /purchase/init").get(0);
    assertTrue(init.contains("\"email\":\"player@example.com\"") && init.contains("\"vendors\":[\"STRIPE\"]"));
    assertTrue(calls("POST /purchase ").get(0).contains("\"payment_source_id\":\"" + reply[0].getString("id") + "\""));
  }

  @Test
  public void aPaidCardIsReportedAsSuccess() throws Exception {
    // Setting paid makes the sheet succeed, so the reply has no error and echoes the request id.
    PaymentSheetUser.paid = true;
    StripeBilling screen = openCheckout("pk_test_1", request("req-card-2", "com.example.gems.small", null));
    PaymentSheetUser.pickCard(CARD, "US", "credit");
    pay(screen);
    JSONObject[] reply = awaitReply();
    assertNull(reply[1]);
    assertTrue(reply[0].getBoolean("status"));
    assertEquals("req-card-2", reply[0].getString("requestId"));
  }

  @Test
  public void anEmptyOrInvalidEmailShowsItsErrorAndPaysNothing() {
    StripeBilling screen = openCheckout("pk_test_1", request("req-mail", "com.example.gems.small", null));
    PaymentSheetUser.pickCard(CARD, "US", "credit");
    TextInputLayout email = screen.findViewById(R.id.receipt_email_field);

    email.getEditText().setText("");
    pay(screen);
    // The required-field error text comes from the request's localizations.
    assertEquals("Enter your e-mail", email.getError().toString());
    email.getEditText().setText("player@");
    // Editing the field clears the earlier error.
    assertNull(email.getError());
    pay(screen);
    assertEquals("That e-mail is not valid", email.getError().toString());
    // Neither pay attempt reached the backend.
    assertTrue(calls("POST /purchase").isEmpty());
  }

  @Test
  public void backendAnswersMapToTheirCodes() throws Exception {
    // already completed -> 20002 with the server's transaction
    server.completedRequests.put("req-already-bought", "txn-5507");
    StripeBilling screen = openCheckout("pk_test_1", request("req-already-bought", "com.example.gems.small", null));
    PaymentSheetUser.pickCard(CARD, "US", "credit");
    pay(screen);
    JSONObject[] reply = awaitReply();
    assertEquals(20002, reply[1].getInt("errorCode"));
    assertEquals("txn-5507", reply[0].getJSONObject("transaction").getString("transaction_identifier"));
    // The transaction object also carries the HTTP status of the server's answer.
    assertEquals(200, reply[0].getJSONObject("transaction").getInt("httpStatusCode"));

    // a service error (Error-Category header) -> the code in its body
    unity.close();
    unity = new UnityMessages();
    screen = openCheckout("pk_test_1", request("req-unknown", "com.example.gems.unknown", null));
    PaymentSheetUser.pickCard(CARD, "US", "credit");
    pay(screen);
    reply = awaitReply();
    // The server's error code and message for an unknown product reach the game as given.
    assertEquals(29404, reply[1].getInt("errorCode"));
    assertEquals("Unknown product com.example.gems.unknown", reply[1].getString("errorMessage"));

    // an error without that header -> 20003 with the body
    unity.close();
    unity = new UnityMessages();
    // Rewrites the purchase URL to a path the server answers as not found, and that answer has no
    // category header.
    screen = openCheckout("pk_test_1", request("req-lost", "com.example.gems.small", null)
        .replace(server + "/purchase\",", server + "/lost\","));
    PaymentSheetUser.pickCard(CARD, "US", "credit");
    pay(screen);
    reply = awaitReply();
    assertEquals(20003, reply[1].getInt("errorCode"));
    assertEquals("Not found: POST /lost", reply[1].getString("errorMessage"));
  }

  @Test
  public void serverErrorsAreRetriedTwiceBeforeTheyCount() throws Exception {
    // two 503s, then the intent: three POSTs and the sheet's (unpaid) answer
    StripeBilling screen = openCheckout("pk_test_1", request("req-flaky", "com.example.gems.small", null));
    PaymentSheetUser.pickCard(CARD, "US", "credit");
    pay(screen);
    JSONObject[] reply = awaitReply();
    assertEquals(20001, reply[1].getInt("errorCode"));
    // Three POSTs: the two failures plus the retry that succeeds.
    assertEquals(3, calls("POST /purchase ").size());

    // three 503s: the third one's service error counts
    unity.close();
    unity = new UnityMessages();
    screen = openCheckout("pk_test_1", request("req-down", "com.example.gems.small", null));
    PaymentSheetUser.pickCard(CARD, "US", "credit");
    pay(screen);
    reply = awaitReply();
    // 29503 is the last failed answer's own code; the call count is cumulative on the same server,
    // 3 from the first scenario plus 3 here.
    assertEquals(29503, reply[1].getInt("errorCode"));
    assertEquals(6, calls("POST /purchase ").size());
  }

  @Test
  public void aBlockedFundingTypeFailsBeforeAnyBackendCall() throws Exception {
    StripeBilling screen = openCheckout("pk_test_1", request("req-prepaid", "com.example.gems.small", null));
    // Prepaid funding from the US matches blocked_methods in the request.
    PaymentSheetUser.pickCard(CARD, "US", "prepaid");
    pay(screen);
    JSONObject[] reply = awaitReply();
    assertEquals(29024, reply[1].getInt("errorCode"));
    // The block is applied on the client, before the init PATCH.
    assertTrue(calls("PATCH").isEmpty() && calls("POST /purchase").isEmpty());
  }

  @Test
  public void cancellingTheScreenOrTheOptionListReplies20000() throws Exception {
    StripeBilling screen = openCheckout("pk_test_1", request("req-cancel", "com.example.gems.small", null));
    PaymentSheetUser.pickCard(CARD, "US", "credit");
    screen.findViewById(R.id.cancel_button).performClick();
    assertEquals(20000, awaitReply()[1].getInt("errorCode"));
    // Cancel replies 20000 and finishes the screen.
    assertTrue(screen.isFinishing());

    unity.close();
    unity = new UnityMessages();
    openCheckout("pk_test_1", request("req-close", "com.example.gems.small", null));
    // Closing the option list without a pick also replies 20000, with no pay pressed.
    PaymentSheetUser.close();
    assertEquals(20000, awaitReply()[1].getInt("errorCode"));

    unity.close();
    unity = new UnityMessages();
    StripeBilling backed = openCheckout("pk_test_1", request("req-back", "com.example.gems.small", null));
    PaymentSheetUser.pickCard(CARD, "US", "credit");
    // Back is sent through the activity's back dispatcher and also replies 20000.
    backed.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(20000, awaitReply()[1].getInt("errorCode"));
  }

  @Test
  public void googlePayUsesTheSecretFromTheRequest() throws Exception {
    StripeBilling screen = openCheckout("pk_test_1", request("req-gpay", "com.example.gems.small", "GOOGLE_WALLET_STRIPE"));
    // Prepaid is picked here yet not blocked, unlike on the card path; the wallet vendor uses the
    // secret from its attributes, so no purchase POST is made.
    PaymentSheetUser.pickGooglePay(CARD, "US", "prepaid");
    pay(screen);
    JSONObject[] reply = awaitReply();
    assertEquals(20001, reply[1].getInt("errorCode"));
    assertEquals("GOOGLE_WALLET_STRIPE", reply[0].getString("vendor"));
    assertEquals("pi_3Wallet_secret_77", reply[0].getString("intentId"));
    assertTrue(calls("POST /purchase").isEmpty());
  }

  @Test
  public void payPalGoesThroughBraintree() throws Exception {
    StripeBilling screen = openCheckout("pk_test_1", request("req-paypal", "com.example.gems.small", "BRAINTREE"));
    PaymentSheetUser.pick("external_paypal");
    // The PayPal option shows PayPal where the card digits would be.
    assertEquals("PayPal", text(screen, R.id.card_final_digits_text));
    pay(screen);
    // An unpaid PayPal flow replies 20000, the same code as a cancellation.
    assertEquals(20000, awaitReply()[1].getInt("errorCode"));

    unity.close();
    unity = new UnityMessages();
    // With the PayPal double's paid flag set, the reply has no error and names the BRAINTREE
    // vendor with an id.
    PayPalClient.paid = true;
    screen = openCheckout("pk_test_1", request("req-paypal-2", "com.example.gems.small", "BRAINTREE"));
    PaymentSheetUser.pick("external_paypal");
    pay(screen);
    JSONObject[] reply = awaitReply();
    assertNull(reply[1]);
    assertEquals("BRAINTREE", reply[0].getString("vendor"));
    assertNotNull(reply[0].getString("id"));
  }
}
