/*
 * Carries one outcome of the compliance gate as an unchangeable value that only the two static
 * factories can build. The factories keep the fields consistent: a failure has no response, and a
 * completion has error code 0 and no message. toString puts all four fields into one JSON object.
 */
package com.meldelix.services.compliance;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Outcome of the compliance gate: either complete with the gate's response JSON, or failed with an
 * error code (-1 exception, -2 network error) and a message.
 */
public class ComplianceGateResult {
  private final boolean mSuccess;
  private final int mErrorCode;
  private final String mErrorMessage;
  private final String mResponse;

  /**
   * The constructor is private so that success is always paired with its matching fields through a
   * factory.
   */
  private ComplianceGateResult(boolean success, int errorCode, String errorMessage, String response) {
    mSuccess = success;
    mErrorCode = errorCode;
    mErrorMessage = errorMessage;
    mResponse = response;
  }

  public static ComplianceGateResult CreateFailedComplianceGateResult(int errorCode, String errorMessage) {
    return new ComplianceGateResult(false, errorCode, errorMessage, null);
  }

  public static ComplianceGateResult CreateCompleteComplianceGateResult(String responseJson) {
    return new ComplianceGateResult(true, 0, null, responseJson);
  }

  public boolean isSuccess() {
    return mSuccess;
  }

  public int getErrorCode() {
    return mErrorCode;
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }

  public String getResponse() {
    return mResponse;
  }

  /**
   * The four fields become one JSON object, built through a HashMap, so the key order in the
   * output is not their declaration order.
   */
  @Override
  public String toString() {
    Map<String, Object> hashMap = new HashMap<>();
    hashMap.put("success", mSuccess);
    hashMap.put("errorCode", mErrorCode);
    hashMap.put("errorMessage", mErrorMessage);
    hashMap.put("response", mResponse);
    return new JSONObject(hashMap).toString();
  }
}
