package com.meldelix.sdk.mobileads.config;

/**
 * Immutable holder of the three social network values; the constructor accepts nulls, but
 * UserContext only builds one when all three are non-empty.
 */
public class UserAuthInfo {
  private String mSnId;

  private String mSnZid;

  private String mSnAuthToken;

  /**
   * Constructor for the Auth Info
   * @param pSnId
   * @param pSnZid
   * @param pSnAuthToken
   */
  public UserAuthInfo (String pSnId, String pSnZid, String pSnAuthToken) {
    mSnId = pSnId;
    mSnZid = pSnZid;
    mSnAuthToken = pSnAuthToken;
  }

  /**
   * Returns the user's Social Network ID.
   * @return A String containing the user's Social Network Id.
   */
  public String getSnId() {
    return mSnId;
  }

  /**
   * Returns the user's Social Network ZId.
   * @return A String containing the user's Social Network ZId.
   */

  public String getSnZid() {
    return mSnZid;
  }

  /**
   * Returns the user's Social Network Auth Token.
   * @return A String containing user's Social Network Auth Token.
   */
  public String getSnAuthToken() {
    return mSnAuthToken;
  }
}
