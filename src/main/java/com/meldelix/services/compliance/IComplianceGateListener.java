package com.meldelix.services.compliance;

/**
 * Receives what the compliance gate reports: the page's messages as strings, and failures (and
 * completions) as a ComplianceGateResult. Implemented on the game's side.
 */
public interface IComplianceGateListener {
  void onResponseReceived(String response);

  void onResponseReceived(ComplianceGateResult result);
}
