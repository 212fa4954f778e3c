/*
 * Exercises UsercentricsUnity, the static bridge a Unity game calls for consent, against bundled
 * test settings. Replies come back either as return values or as messages captured by
 * UnityMessages. setUp initialises with consent mediation on and idles the main looper so the
 * initialisation completes. tearDown disposes all three subscriptions so no listener outlives its
 * test. Consents are compared as a string of Y and N per service in settings order, which starts
 * as YNN. The tests cover init errors, settings data, TCF, GDPR, US privacy and GPP decisions,
 * subscriptions, session clear and restore, language change, and the smaller setters.
 */
package com.usercentrics.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.usercentrics.gpp.core.errors.GppFieldError;
import com.usercentrics.gpp.core.errors.GppUnsupportedSectionError;
import com.usercentrics.sdk.errors.NotReadyException;
import com.usercentrics.sdk.unity.data.UnityPredefinedUIResponse;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.UnityMessages;

/** The consent bridge as the game calls it, on res/raw/usercentrics_game_consent.json. */
@RunWith(RobolectricTestRunner.class)
public class UsercentricsUnityTest {
  /**
   * Captures the messages sent to the game; a new one is made per test and closed in tearDown.
   */
  private UnityMessages unity;

  @Before
  public void setUp() {
    unity = new UnityMessages();
    init("{\"settingsId\":\"game_consent\",\"consentMediation\":true}");
  }

  @After
  public void tearDown() {
    // Disposing every subscription keeps a test that subscribed from sending messages into a later
    // test's capture.
    UsercentricsUnity.disposeOnConsentUpdatedSubscription();
    UsercentricsUnity.disposeOnConsentMediationSubscription();
    UsercentricsUnity.disposeOnGppSectionChangeSubscription();
    unity.close();
  }

  private static void init(String options) {
    // Init completes on the main looper, so every init is followed by idle before its message is
    // read.
    UsercentricsUnity.init(RuntimeEnvironment.getApplication(), options);
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Consent status of each service, in settings order. */
  private static String statuses(JSONArray consents) throws Exception {
    StringBuilder b = new StringBuilder();
    // Turns each consent's boolean status into Y or N; three services with only the first
    // consented give YNN.
    for (int i = 0; i < consents.length(); i++) b.append(consents.getJSONObject(i).getBoolean("status") ? 'Y' : 'N');
    return b.toString();
  }

  private static String consents() throws Exception {
    // getConsents returns its JSON directly, unlike getTCFData, which replies through a message.
    return statuses(new JSONObject(UsercentricsUnity.getConsents()).getJSONArray("consents"));
  }

  private JSONObject tcfData() throws Exception {
    // getTCFData replies with a HandleTCFData message, so the looper is idled and the last such
    // message is parsed.
    UsercentricsUnity.getTCFData();
    idle();
    return new JSONObject(unity.last("HandleTCFData"));
  }

  @Test
  public void initReportsTheReadyStatusAndBadOptionsReportAnError() throws Exception {
    // The init in setUp has already run, so its ready message is waiting.
    JSONObject ready = new JSONObject(unity.last("HandleInitSuccess"));
    assertTrue(ready.getBoolean("shouldCollectConsent"));
    assertEquals("YNN", statuses(ready.getJSONArray("consents")));
    assertEquals(UsercentricsUnity.getControllerId(), ready.getString("controllerId"));

    // A "null" options string is reported as an error message instead of being thrown.
    init("null");
    assertEquals("You have passed an null or empty argument.", unity.last("HandleInitError"));
    // An unknown settings id fails init with an error naming it; after these failed inits the
    // bridge is not ready, so getConsents throws NotReadyException.
    init("{\"settingsId\":\"no_such_settings\"}");
    assertTrue(unity.last("HandleInitError").contains("no_such_settings"));
    assertThrows(NotReadyException.class, UsercentricsUnity::getConsents);
  }

  @Test
  public void cmpDataAndFirstLayerTextsComeFromTheSettings() throws Exception {
    JSONObject cmp = new JSONObject(UsercentricsUnity.getCmpData());
    assertEquals("TCF", cmp.getString("activeVariant"));
    assertEquals(3, cmp.getJSONArray("services").length());
    assertEquals("legitimateInterest", cmp.getJSONArray("legalBasisList").getJSONObject(1).getString("key"));
    assertEquals("DE", cmp.getJSONObject("userLocation").getString("countryCode"));
    assertEquals("Privacy settings", new JSONObject(UsercentricsUnity.getFirstLayerSettings()).getString("firstLayerTitle"));
    assertEquals(30, new JSONObject(UsercentricsUnity.getDpsMetadata("svc-ads")).getInt("retentionDays"));
    // An unknown service id yields an empty JSON object, not an error.
    assertEquals("{}", UsercentricsUnity.getDpsMetadata("svc-unknown"));
  }

  @Test
  public void tcfFirstLayerDecisionsChangeConsentsTcfAndAdditionalConsentData() throws Exception {
    // Accepting all in the TCF first layer consents to all three services.
    UsercentricsUnity.acceptAllFirstLayerForTCF();
    assertEquals("YYY", consents());
    JSONObject accepted = tcfData();
    assertTrue(accepted.getJSONArray("purposes").getJSONObject(1).getBoolean("consent"));
    assertFalse(accepted.getJSONObject("consentOrPay").getBoolean("enableConsentOrPay"));
    assertEquals("2~89.1301~dv.", new JSONObject(UsercentricsUnity.getAdditionalConsentModeData()).getString("acString"));

    // Purpose 7 is refused in the first map, so the third purpose ends with both consent and
    // legitimate interest false, while the first vendor keeps its legitimate interest.
    UsercentricsUnity.denyAllFirstLayerForTCF("{\"7\":false}", null);
    assertEquals("YNN", consents());
    JSONObject denied = tcfData();
    JSONObject purpose7 = denied.getJSONArray("purposes").getJSONObject(2);
    assertFalse(purpose7.getBoolean("consent"));
    assertFalse(purpose7.getBoolean("legitimateInterestConsent"));
    assertTrue(denied.getJSONArray("vendors").getJSONObject(0).getBoolean("legitimateInterestConsent"));
    // Denying changes the encoded TC string and the additional-consent string compared with the
    // accepted state.
    assertNotEquals(accepted.getString("tcString"), denied.getString("tcString"));
    assertEquals("2~~dv.89.1301", new JSONObject(UsercentricsUnity.getAdditionalConsentModeData()).getString("acString"));
  }

  @Test
  public void gdprDecisionsChangeTheConsentsAndTheUsPrivacyData() throws Exception {
    // Accepting all changes the US privacy string from its initial value, and both values are
    // asserted exactly.
    assertEquals("1Y-N", new JSONObject(UsercentricsUnity.getUSPData()).getString("uspString"));
    UsercentricsUnity.acceptAllFirstLayerForGDPR();
    assertEquals("YYY", consents());
    assertEquals("1YNN", new JSONObject(UsercentricsUnity.getUSPData()).getString("uspString"));
    UsercentricsUnity.denyAllFirstLayerForGDPR();
    assertEquals("YNN", consents());

    // Starting from YNN after the deny, these two decisions turn the third status to Y, giving
    // YNY; the return value already carries the new consents.
    String saved = UsercentricsUnity.saveDecisionsForGDPR("{\"decisions\":[{\"serviceId\":\"svc-stats\",\"consent\":true},{\"serviceId\":\"svc-save\",\"consent\":false}]}");
    assertEquals("YNY", statuses(new JSONObject(saved).getJSONArray("consents")));
    assertEquals("YNY", consents());
    assertTrue(new JSONObject(UsercentricsUnity.getUSPData()).getBoolean("optedOut"));

    // Unreadable decisions return an empty string and report the same error text through
    // HandleInitError as a null init does.
    assertEquals("", UsercentricsUnity.saveDecisionsForGDPR("not json"));
    assertEquals("You have passed an null or empty argument.", unity.last("HandleInitError"));
  }

  @Test
  public void gppConsentChangesTheSectionAndTheString() throws Exception {
    String before = UsercentricsUnity.getGPPString();
    // Kept so the string can be compared after a field change.
    assertTrue(before.startsWith("DBABLA~"));
    UsercentricsUnity.setGPPConsent("{\"sectionName\":\"usnat\",\"fieldName\":\"SaleOptOut\",\"value\":true}");
    JSONObject gpp = new JSONObject(UsercentricsUnity.getGPPData());
    // The value true is stored as 1 in the usnat section, and section 7 is listed as applicable.
    assertEquals(1, gpp.getJSONObject("sections").getJSONObject("usnat").getInt("SaleOptOut"));
    assertEquals(7, gpp.getJSONArray("applicableSections").getInt(0));
    assertNotEquals(before, gpp.getString("gppString"));
    assertEquals(gpp.getString("gppString"), UsercentricsUnity.getGPPString());

    // GPP errors propagate out of setGPPConsent: an unsupported section, a value out of range for
    // the field, and an unknown field name each throw.
    assertThrows(GppUnsupportedSectionError.class,
        () -> UsercentricsUnity.setGPPConsent("{\"sectionName\":\"uspv1\",\"fieldName\":\"Notice\",\"value\":1}"));
    assertThrows(GppFieldError.class,
        () -> UsercentricsUnity.setGPPConsent("{\"sectionName\":\"usnat\",\"fieldName\":\"SaleOptOut\",\"value\":4}"));
    assertThrows(GppFieldError.class,
        () -> UsercentricsUnity.setGPPConsent("{\"sectionName\":\"usnat\",\"fieldName\":\"Nope\",\"value\":1}"));
  }

  @Test
  public void subscribersGetEachDecisionUntilDisposed() throws Exception {
    UsercentricsUnity.subscribeOnConsentUpdated();
    UsercentricsUnity.subscribeOnConsentMediation();
    UsercentricsUnity.subscribeOnGppSectionChange();
    UsercentricsUnity.acceptAllFirstLayerForGDPR();
    // A single accept sends one message per subscription: updated consents, mediation results and,
    // after the GPP change, the section change.
    JSONObject updated = new JSONObject(unity.last("HandleOnConsentUpdated"));
    assertEquals("YYY", statuses(updated.getJSONArray("consents")));
    assertEquals(UsercentricsUnity.getControllerId(), updated.getString("controllerId"));
    JSONArray mediated = new JSONObject(unity.last("HandleOnConsentMediation")).getJSONArray("applied");
    assertEquals("AdNetworkSdk", mediated.getJSONObject(0).getString("sdk"));
    assertTrue(mediated.getJSONObject(0).getBoolean("consent"));
    UsercentricsUnity.setGPPConsent("{\"sectionName\":\"usnat\",\"fieldName\":\"SaleOptOut\",\"value\":2}");
    // The GPP section change message carries the new GPP string as its data.
    assertEquals(UsercentricsUnity.getGPPString(), new JSONObject(unity.last("HandleGppSectionChange")).getString("data"));

    UsercentricsUnity.disposeOnConsentUpdatedSubscription();
    UsercentricsUnity.disposeOnConsentMediationSubscription();
    UsercentricsUnity.disposeOnGppSectionChangeSubscription();
    // Counts the messages sent so far; after disposal, further decisions must add none.
    int sent = unity.sent().size();
    UsercentricsUnity.denyAllFirstLayerForGDPR();
    UsercentricsUnity.setGPPConsent("{\"sectionName\":\"usnat\",\"fieldName\":\"SaleOptOut\",\"value\":0}");
    assertEquals(sent, unity.sent().size());
  }

  @Test
  public void sessionsAreClearedAndRestoredByControllerId() throws Exception {
    String first = UsercentricsUnity.getControllerId();
    UsercentricsUnity.acceptAllFirstLayerForGDPR();
    UsercentricsUnity.clearUserSession();
    // Clearing completes on the main looper and reports a new controller id that must collect
    // consent again, with consents back at YNN.
    idle();
    JSONObject cleared = new JSONObject(unity.last("HandleClearSuccess"));
    assertNotEquals(first, cleared.getString("controllerId"));
    assertTrue(cleared.getBoolean("shouldCollectConsent"));
    assertEquals("YNN", consents());

    // Restoring by the first controller id brings back its accepted consents (YYY) and that id,
    // and consent need not be collected again.
    UsercentricsUnity.restoreUserSession(first);
    idle();
    JSONObject restored = new JSONObject(unity.last("HandleRestoreSuccess"));
    assertFalse(restored.getBoolean("shouldCollectConsent"));
    assertEquals("YYY", statuses(restored.getJSONArray("consents")));
    assertEquals(first, UsercentricsUnity.getControllerId());

    // An unknown id reports an error naming it and leaves the current controller unchanged.
    UsercentricsUnity.restoreUserSession("unknown-controller");
    idle();
    assertTrue(unity.last("HandleRestoreError").contains("unknown-controller"));
    assertEquals(first, UsercentricsUnity.getControllerId());
  }

  @Test
  public void changeLanguageSwitchesTheTextsOrReportsAnUnknownLanguage() throws Exception {
    UsercentricsUnity.changeLanguage("de");
    idle();
    // Success is reported with an empty message body, and the first-layer texts then come in
    // German.
    assertEquals("", unity.last("HandleChangeLanguageSuccess"));
    assertEquals("Alle akzeptieren", new JSONObject(UsercentricsUnity.getFirstLayerSettings()).getString("buttonsAcceptAllLabel"));
    // A language the settings lack reports an error that quotes the language code.
    UsercentricsUnity.changeLanguage("fr");
    idle();
    assertTrue(unity.last("HandleChangeLanguageError").contains("'fr'"));
  }

  @Test
  public void trackCmpIdAbVariantAndBannerResponse() throws Exception {
    UsercentricsUnity.track(1);
    // An out-of-range track argument surfaces as ArrayIndexOutOfBoundsException rather than being
    // ignored.
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> UsercentricsUnity.track(99));
    String before = tcfData().getString("tcString");
    UsercentricsUnity.setCmpId(77);
    // Changing the CMP id changes the first 16 characters of the TC string.
    assertNotEquals(before.substring(0, 16), tcfData().getString("tcString").substring(0, 16));

    // No variant is set until setABTestingVariant is called.
    assertNull(UsercentricsUnity.getABTestingVariant());
    UsercentricsUnity.setABTestingVariant("variantB");
    assertEquals("variantB", UsercentricsUnity.getABTestingVariant());

    // A null response is sent as the literal text null, and a real response is sent as JSON with
    // its interaction.
    UsercentricsUnity.handleBannerResponse(null);
    assertEquals("null", unity.last("HandleBannerResponse"));
    UsercentricsUnity.handleBannerResponse(new UnityPredefinedUIResponse("ACCEPT_ALL", Collections.emptyList(), "c1"));
    assertEquals("ACCEPT_ALL", new JSONObject(unity.last("HandleBannerResponse")).getString("userInteraction"));
  }

  @Test
  public void unreadableLegitimateInterestDecisionsKeepTheDeclaredOnes() throws Exception {
    // Neither argument can be read, so the declared legitimate-interest states stay: the purpose
    // at index 2 keeps true and the vendor at index 1 keeps false.
    UsercentricsUnity.denyAllFirstLayerForTCF("not a map", "");
    JSONObject denied = tcfData();
    assertTrue(denied.getJSONArray("purposes").getJSONObject(2).getBoolean("legitimateInterestConsent"));
    assertFalse(denied.getJSONArray("vendors").getJSONObject(1).getBoolean("legitimateInterestConsent"));
  }
}
