// Stand-in for the Amazon Publisher Services (APS / DTB) SDK, written from its callers in this project.
package com.amazon.device.ads;

public enum MRAIDPolicy { AUTO_DETECT, DFP, CUSTOM, NONE }
