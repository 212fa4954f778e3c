package com.meldelix.sdk.mobileads.customcontent;

import java.util.List;

/**
 * Receives the custom contents loaded for a slot, and the outcome of a handled click.
 */
public interface CustomContentDelegate {

    void onLoadedCustomContent(List<CustomContent> customContents, String adSlotName);

    void onFailedLoadCustomContent(String adSlotName, String cause);

    void onHandledClick(String adSlotName, String lineItemId, String clickUrl);

    void onFailedHandleClick(String adSlotName, String lineItemId, String clickUrl, String error);
}
