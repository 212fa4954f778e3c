/*
 * Tests AmazonAgeRange.check against the Appstore age-data content provider, whose answer each
 * test sets through UserAgeDataProvider.setUserAgeData before it checks. Each check must deliver
 * exactly one JSON string to the listener's string callback, and any call to the result callback
 * fails the test. A success answer maps to status, guardian and age bounds. An error answer maps
 * to errorCode, isTransient and an error message.
 */
package com.meldelix.services.compliance;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.amazon.appstore.UserAgeDataProvider;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonAgeRangeTest {
  private final List<String> responses = new ArrayList<>();
  private AmazonAgeRange ageRange;

  @Before
  public void setUp() {
    // setUserAgeData is static, so it is cleared before each test to keep one test's answer from
    // leaking into the next.
    UserAgeDataProvider.setUserAgeData(null);
    ageRange = new AmazonAgeRange(Robolectric.buildActivity(Activity.class).setup().get());
    ageRange.setListener(new IComplianceGateListener() {
      @Override
      public void onResponseReceived(String response) {
        responses.add(response);
      }

      @Override
      public void onResponseReceived(ComplianceGateResult result) {
        throw new AssertionError("unexpected result " + result);
      }
    });
  }

  /**
   * Sets the provider's answer, runs check and removes the single response; no response or an
   * extra one fails here.
   */
  private JSONObject check(String answer) throws Exception {
    UserAgeDataProvider.setUserAgeData(answer);
    ageRange.check();
    assertEquals(1, responses.size());
    return new JSONObject(responses.remove(0));
  }

  /**
   * optInt reads an absent field as 0, so the verified case expecting -1 bounds shows the bounds
   * are written out, not left absent.
   */
  private static void assertAge(JSONObject age, int status, int guardian, int lower, int upper) {
    assertEquals(status, age.optInt("status"));
    assertEquals(guardian, age.optInt("guardian"));
    assertEquals(lower, age.optInt("lower"));
    assertEquals(upper, age.optInt("upper"));
  }

  @Test
  public void reportsVerifiedAndSupervisedUsers() throws Exception {
    // Registers the provider under its authority; without this, check takes the no-provider path
    // tested last.
    Robolectric.setupContentProvider(UserAgeDataProvider.class, UserAgeDataProvider.AUTHORITY);

    // A verified user without bounds maps to status 100 and guardian 1, while a supervised one
    // with bounds 13 to 15 maps to 101 and guardian 0.
    assertAge(check("{\"responseStatus\":\"SUCCESS\",\"userStatus\":\"VERIFIED\"}"), 100, 1, -1, -1);
    assertAge(check("{\"responseStatus\":\"SUCCESS\",\"userStatus\":\"SUPERVISED\",\"ageLower\":13,\"ageUpper\":15}"),
        101, 0, 13, 15);
  }

  @Test
  public void errorAnswersMapToCodesAndOnlyTheInternalOneIsTransient() throws Exception {
    Robolectric.setupContentProvider(UserAgeDataProvider.class, UserAgeDataProvider.AUTHORITY);

    JSONObject transientError = check("{\"responseStatus\":\"INTERNAL_TRANSIENT_ERROR\"}");
    assertEquals(7, transientError.getInt("errorCode"));
    // Of the two error statuses tested, only the internal transient one is flagged as transient.
    assertEquals(true, transientError.getBoolean("isTransient"));
    assertEquals("Amazon GetUserAgeData API error: INTERNAL_TRANSIENT_ERROR", transientError.getString("errorMessage"));

    JSONObject notOwned = check("{\"responseStatus\":\"APP_NOT_OWNED\"}");
    assertEquals(5, notOwned.getInt("errorCode"));
    assertEquals(false, notOwned.getBoolean("isTransient"));

    // a row without a status takes the exception path: code 2
    assertEquals(2, check("{\"userStatus\":\"VERIFIED\"}").getInt("errorCode"));
  }

  @Test
  public void withoutTheAppstoreProviderReportsCode2() throws Exception {
    // No provider is registered in this test, so check fails and reports code 2 as not transient.
    JSONObject error = check(null);

    assertEquals(2, error.getInt("errorCode"));
    assertEquals(false, error.getBoolean("isTransient"));
  }
}
