package com.meldelix.sdk.mobileads.admobintegration;

public final class R {
  private R() {}     // prevents external instantiation

  public static final class string {
    public static int app_name = 2131951666;

    private string() {}  // prevents external instantiation
  }
}
