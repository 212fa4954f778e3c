package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The branded icon a full-screen offer carries for the game's HUD: its image URL, its offer texts
 * and its size. Its string form is JSON.
 */
public class BrandedHudIcon {

    private static final String LOG_TAG = BrandedHudIcon.class.getSimpleName();

    private final String mImageUrl;
    private final String mOfferText;
    private final String mOfferSubText;
    private final int mHeight;
    private final int mWidth;

    public BrandedHudIcon(String imageUrl, String offerText, String offerSubText, int height, int width) {
        mImageUrl = imageUrl;
        mOfferText = offerText;
        mOfferSubText = offerSubText;
        mHeight = height;
        mWidth = width;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("imageUrl", mImageUrl);
            json.put("offerText", mOfferText);
            json.put("offerSubText", mOfferSubText);
            json.put("height", mHeight);
            json.put("width", mWidth);
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Unable to build the branded hud icon JSON: " + e.getMessage());
        }
        return json.toString();
    }
}
