package com.meldelix.sdk.mobileads.customcontent;

import com.meldelix.sdk.mobileads.BaseAdSlotControllerParameters;

/**
 * Parameters of a CustomContentController: the common ones plus the delegate that receives the
 * loaded contents.
 */
public class CustomContentControllerParameters extends BaseAdSlotControllerParameters {

    public CustomContentDelegate delegate;
}
