/*
 * Checks the message format UnityHelper sends to a Unity game object, read back through
 * UnityMessages, which captures the printed UnitySendMessage lines. Each helper call is expected
 * to become one call to the object's InvokeCallback method. Its argument is a JSON envelope:
 * callbackId names the game's callback, data is a JSON string holding status plus any extra
 * fields, and error is empty on success or a JSON string with errorCode and errorMessage.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class UnityHelperEnvelopeTest {

  @Test
  public void successReachesTheGameObjectAsOneEnvelope() throws Exception {
    // The capturer redirects System.out when it is constructed, so it must exist before the helper
    // is called; try-with-resources restores the stream even when an assertion fails.
    try (UnityMessages unity = new UnityMessages()) {
      Map<String, Object> data = new HashMap<>();
      data.put("sku", "gems_100");
      UnityHelper.UnitySendSuccessMessage("BillingObject", "OnPurchase", data);

      String[] sent = unity.sent().get(0);
      assertEquals("BillingObject", sent[0]);
      assertEquals("InvokeCallback", sent[1]);
      JSONObject envelope = new JSONObject(sent[2]);
      assertEquals("OnPurchase", envelope.getString("callbackId"));
      JSONObject body = new JSONObject(envelope.getString("data"));
      assertTrue(body.getBoolean("status"));
      assertEquals("gems_100", body.getString("sku"));
      assertEquals("", envelope.getString("error"));
    }
  }

  @Test
  public void errorsCarryTheirCodeMessageAndDiagnostics() throws Exception {
    try (UnityMessages unity = new UnityMessages()) {
      UnityHelper.UnitySendErrorMessage("BillingObject", "OnPurchase", BillingUtils.STRIPE_PURCHASE_FAILED, "declined");
      UnityHelper.UnitySendErrorWithDiagnostics("BillingObject", "OnPurchase", BillingUtils.STRIPE_PURCHASE_NETWORK_ERROR, "timeout");
      UnityHelper.UnitySendNativeException("BillingObject", "OnPurchase", new JSONException("bad json"));

      JSONObject error = error(unity.sent().get(0)[2]);
      // Pins the constant's value, so renumbering STRIPE_PURCHASE_FAILED makes this test fail.
      assertEquals(20001, error.getInt("errorCode"));
      assertEquals("declined", error.getString("errorMessage"));
      assertEquals("Diagnostics=timeout", error(unity.sent().get(1)[2]).getString("errorMessage"));
      JSONObject exception = error(unity.sent().get(2)[2]);
      assertEquals(BillingUtils.JSON_EXCEPTION, exception.getInt("errorCode"));
      assertTrue(exception.getString("errorMessage").contains("exceptionMessage=bad json"));
      assertTrue(exception.getString("errorMessage").endsWith("Diagnostics=none"));
      assertFalse(new JSONObject(new JSONObject(unity.sent().get(2)[2]).getString("data")).getBoolean("status"));
    }
  }

  @Test
  public void anUnknownExceptionMapsToTheUnexpectedCode() {
    // Runs under Robolectric so that android.os.RemoteException can be instantiated on the JVM.
    assertEquals(BillingUtils.UNEXPECTED_EXCEPTION, UnityHelper.ExceptionToErrorCodeMap(new IllegalStateException()));
    assertEquals(BillingUtils.REMOTE_EXCEPTION, UnityHelper.ExceptionToErrorCodeMap(new android.os.RemoteException()));
  }

  /**
   * The error field is itself JSON encoded as a string, so the envelope is parsed first and then
   * its error text is parsed again.
   */
  private static JSONObject error(String envelope) throws JSONException {
    return new JSONObject(new JSONObject(envelope).getString("error"));
  }
}
