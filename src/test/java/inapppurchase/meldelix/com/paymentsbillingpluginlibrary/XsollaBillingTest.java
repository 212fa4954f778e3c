/*
 * Drives XsollaBilling through initialize, fetchProducts, purchase, clearDeviceQueue and
 * endConnection against the StandInStore catalogue loaded for project 501. Each reply is read from
 * the UnitySendMessage output that UnityMessages captures. Work posted to the main looper runs
 * only when a test idles the Robolectric looper, and the helpers do this before reading. Messages
 * are numbered across the whole test from setUp onward, so a reply index counts every earlier
 * reply, failed ones included.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.xsolla.android.mobile.StandInStore;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.UnityMessages;

/** The Xsolla jobs: initialize -> [0], fetchProducts -> [1], purchase -> [2], clearDeviceQueue. */
@RunWith(RobolectricTestRunner.class)
public class XsollaBillingTest {
  private static final String CALLBACKS = "OnInit|OnProducts|OnPurchase|OnRestore|OnFinish|OnLog|OnUserData";
  private static final String JWT = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJwbGF5ZXIifQ.c2ln";

  private UnityMessages unity;
  private XsollaBilling billing;

  @Before
  public void setUp() throws Exception {
    UnityPlayer.currentActivity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    // Project 501 must match project_id in initialize. gems.small has no type, while pass.monthly
    // is typed subs.
    StandInStore.loadCatalogue(501, "[{\"productId\":\"gems.small\",\"title\":\"Small\",\"description\":\"100 gems\","
        + "\"price\":\"1.99\",\"currency\":\"USD\"},{\"productId\":\"pass.monthly\",\"type\":\"subs\",\"title\":\"Pass\","
        + "\"description\":\"\",\"price\":\"4.99\",\"currency\":\"USD\"}]");
    unity = new UnityMessages();
    billing = new XsollaBilling("BillingObject", CALLBACKS);
  }

  @After
  public void tearDown() {
    unity.close();
    // paid is static, so it is reset here to keep a paid purchase from leaking into the next test.
    StandInStore.paid = false;
  }

  private void initialize(String token) {
    // The t2_finance_sku of 77 is what the paid test later finds in the purchase's developer
    // payload.
    billing.initialize("{\"user_token\":\"" + token + "\",\"project_id\":501,\"merchant_id\":null,\"client_id\":42,"
        + "\"t2_storefront\":\"web\",\"t2_app_id\":9,\"t2_finance_sku\":77}");
    shadowOf(Looper.getMainLooper()).idle();
  }

  private JSONObject[] reply(int index) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    List<String[]> sent = unity.sent();
    JSONObject envelope = new JSONObject(sent.get(index)[2]);
    String error = envelope.getString("error");
    // Returns {data, error or null when the error text is empty, an object holding only
    // callbackId}.
    return new JSONObject[] {new JSONObject(envelope.getString("data")), error.isEmpty() ? null : new JSONObject(error),
        new JSONObject().put("callbackId", envelope.getString("callbackId"))};
  }

  @Test
  public void initializeFetchAndAnUnpaidPurchase() throws Exception {
    initialize(JWT);
    JSONObject[] init = reply(0);
    assertEquals("OnInit", init[2].getString("callbackId"));
    assertTrue(init[0].getBoolean("status"));

    billing.fetchProducts("[\"gems.small\",\"pass.monthly\",\"gems.missing\"]");
    JSONObject[] products = reply(1);
    assertEquals("OnProducts", products[2].getString("callbackId"));
    JSONArray list = products[0].getJSONArray("products");
    // Only one of the three ids comes back: neither the subscription pass.monthly nor
    // gems.missing, which is absent from the catalogue.
    assertEquals(1, list.length());
    assertEquals("$1.99", list.getJSONObject(0).getString("price"));
    // 1.99 USD in micros is 1.99 × 1,000,000 = 1,990,000, and the display price gains the $ sign.
    assertEquals(1990000, list.getJSONObject(0).getLong("price_amount_micros"));

    billing.purchase("gems.small", "req-9", "{\"campaign\":\"winter\",\"sku\":\"other\"}");
    JSONObject[] purchase = reply(2);
    assertEquals("OnPurchase", purchase[2].getString("callbackId"));
    // With StandInStore.paid false, the purchase reply carries error code 1 while its data still
    // names the product.
    assertEquals(1, purchase[1].getInt("errorCode"));
    assertEquals("gems.small", purchase[0].getString("product_id"));
  }

  @Test
  public void aPaidPurchaseCarriesItsPayloadThenTheQueueIsClearedQuietly() throws Exception {
    StandInStore.paid = true;
    initialize(JWT);
    billing.purchase("gems.small", "req-10", "{\"campaign\":\"winter\",\"sku\":\"other\"}");
    JSONObject[] purchase = reply(1);
    assertTrue(purchase[0].getBoolean("status"));
    assertEquals("req-10", purchase[0].getString("request_id"));
    JSONObject payload = new JSONObject(new String(Base64.decode(purchase[0].getString("developer_payload"), Base64.NO_WRAP)));
    // The caller's extra JSON also held sku "other", yet the decoded payload has gems.small, so
    // the purchased id overrides that key while campaign passes through.
    assertEquals("gems.small", payload.getString("sku"));
    assertEquals("winter", payload.getString("campaign"));
    assertEquals(77, payload.getInt("t2_finance_sku"));

    billing.clearDeviceQueue();
    shadowOf(Looper.getMainLooper()).idle();
    billing.endConnection();
    assertEquals(2, unity.sent().size()); // consuming and disconnecting send nothing
  }

  @Test
  public void errorsReachTheirCallbacks() throws Exception {
    initialize("not-a-jwt");
    // A token without the three dot-separated parts of the JWT makes initialize fail with error
    // code 5.
    assertEquals(5, reply(0)[1].getInt("errorCode"));

    // The capturer keeps counting across the replaced billing object, so its init is message 1 and
    // the later replies start at 2.
    billing = new XsollaBilling("BillingObject", CALLBACKS);
    initialize(JWT);
    billing.fetchProducts("gems.small");
    // A bare id instead of a JSON array makes fetchProducts answer with UNEXPECTED_EXCEPTION.
    assertEquals(BillingUtils.UNEXPECTED_EXCEPTION, reply(2)[1].getInt("errorCode"));
    billing.purchase("gems.missing", "req-11", "{}");
    JSONObject[] purchase = reply(3);
    assertFalse(purchase[0].getBoolean("status"));
    assertEquals("req-11", purchase[0].getString("request_id"));
  }
}
