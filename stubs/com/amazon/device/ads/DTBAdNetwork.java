// Stand-in for the Amazon Publisher Services (APS / DTB) SDK, written from its callers in this project.
package com.amazon.device.ads;

/** The mediation platform that will render the winning bid. */
public enum DTBAdNetwork { GOOGLE_AD_MANAGER, MAX, ADMOB, OTHER }
