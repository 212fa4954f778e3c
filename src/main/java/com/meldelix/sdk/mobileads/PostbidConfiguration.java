/*
 * Turns a string-keyed map of server values into postbid settings: an increment operator with a
 * positive constant, a non-negative delay in milliseconds, interstitial and rewarded ad unit ids,
 * and a lowercased network blocklist. All parsing runs once in the constructor, and each step
 * either stores its value or throws, so a constructed instance has passed every check. A missing
 * required key raises IllegalArgumentException, while malformed or out-of-range values raise
 * JSONException or, for the delay, NumberFormatException.
 */
package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for parsing and holding JSON values from the server related to post bidding
 */
public class PostbidConfiguration {

  private static final String KEY_INCREMENT_FACTOR = "incrementFactor";
  private static final String KEY_NETWORK_BLOCKLIST = "networkBlocklist";
  private static final String KEY_TIME_DELAY_MS = "timeDelayMs";

  private static final String KEY_INCREMENT_FACTOR_OPERATOR = "operator";
  private static final String KEY_INCREMENT_FACTOR_VALUE = "value";

  public static final String KEY_AD_UNIT = "adUnit";
  public static final String KEY_I12_AD_UNIT = "i12";
  public static final String KEY_RWD_AD_UNIT = "rwd";

  /**
   * The operator must not be null, but the parser reads it with optString, which yields an empty
   * string when the key is absent, so an empty operator can still reach here.
   */
  public static class IncrementData {
    public final String mOperator;
    public final double mConstant;

    public IncrementData(String operator, double constant) {
      mOperator = Objects.requireNonNull(operator);
      mConstant = constant;
    }
  };

  private IncrementData mIncrementData;
  private long mTimeDelayMs;
  private String mInterstitialAdUnit;
  private String mRewardedAdUnit;
  private List<String> mNetworkBlocklist;

  public IncrementData getIncrementData() {
    return mIncrementData;
  }

  public long getTimeDelayMs() {
    return mTimeDelayMs;
  }

  public String getInterstitialAdUnit() {
    return mInterstitialAdUnit;
  }

  public String getRewardedAdUnit() {
    return mRewardedAdUnit;
  }

  public List<String> getNetworkBlocklist() {
    return mNetworkBlocklist;
  }

  public PostbidConfiguration(Map<String, String> configurationData) throws JSONException {
    loadFromMap(configurationData);
  }

  private void loadFromMap(Map<String, String> configurationData) throws JSONException {
    // The increment, delay and ad unit keys are required and the blocklist key is not; even when
    // every key is present, its value may still fail to parse below.
    if (configurationData == null ||
            !configurationData.containsKey(KEY_INCREMENT_FACTOR) ||
            !configurationData.containsKey(KEY_TIME_DELAY_MS) ||
            !configurationData.containsKey(KEY_AD_UNIT)) {
      throw new IllegalArgumentException("Configuration data is null or missing a required key");
    }

    parseIncrementData(configurationData.get(KEY_INCREMENT_FACTOR));
    parseTimeDelay(configurationData.get(KEY_TIME_DELAY_MS));
    parseAdUnits(configurationData.get(KEY_AD_UNIT));
    // A missing blocklist key leaves the blocklist empty. When present, it must be a JSON array
    // string.
    parseNetworkBlocklist(configurationData.get(KEY_NETWORK_BLOCKLIST));
  }

  private void parseIncrementData(String incrementFactorJson) throws JSONException {
    // Sample is { "operator":"*", "value": 1.2 }
    JSONObject incrementFactor = new JSONObject(incrementFactorJson);
    String operator = incrementFactor.optString(KEY_INCREMENT_FACTOR_OPERATOR);
    // getDouble throws JSONException when the value is missing or not numeric; a value of 1.2
    // passes, while 0 or -0.5 is rejected just below.
    double value = incrementFactor.getDouble(KEY_INCREMENT_FACTOR_VALUE);

    if (value <= 0) {
      throw new JSONException("Increment constant <= 0");
    }

    mIncrementData = new IncrementData(operator, value);
  }

  private void parseTimeDelay(String timeDelayMsStr) throws JSONException {
    // Parsed as an int, so "1500" becomes 1500, but a value beyond int range or a decimal such as
    // "1.5" throws NumberFormatException rather than JSONException.
    long timeDelay = Integer.parseInt(timeDelayMsStr);

    if (timeDelay < 0) {
      throw new JSONException("Time delay < 0");
    }

    mTimeDelayMs = timeDelay;
  }

  private void parseAdUnits(String adUnitsJson) throws JSONException {
    // Sample is {"i12":"","rwd":"<rewarded ad unit id>"}
    JSONObject adUnits = new JSONObject(adUnitsJson);
    // Both ids are trimmed and a blank one is stored as empty: {"i12":" ","rwd":"x"} keeps rwd as
    // "x" and i12 as empty. The method throws only when both are blank.
    String rwd = adUnits.optString(KEY_RWD_AD_UNIT, "").strip();
    String i12 = adUnits.optString(KEY_I12_AD_UNIT, "").strip();

    if (TextUtils.isEmpty(rwd) && TextUtils.isEmpty(i12)) {
      throw new JSONException("Both Ad Unit Ids are null");
    }

    mRewardedAdUnit = rwd;
    mInterstitialAdUnit = i12;
  }

  private void parseNetworkBlocklist(String networkBlocklistJson) throws JSONException {
    JSONArray networkArray =
            networkBlocklistJson == null ? new JSONArray() : new JSONArray(networkBlocklistJson);
    List<String> networkBlocklist = new ArrayList<>();

    for (int i = 0; i < networkArray.length(); i++) {
      // Names are lowercased with the default locale, so ["NetA"] is stored as "neta", and a
      // lookup must lowercase its input to match.
      networkBlocklist.add(networkArray.getString(i).toLowerCase());
    }

    mNetworkBlocklist = networkBlocklist;
  }
}
