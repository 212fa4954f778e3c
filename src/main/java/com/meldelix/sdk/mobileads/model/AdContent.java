/*
 * Parses one ad content entry from a JSON object into a holder that has getters only. Every field
 * is read with the lenient opt accessors, so absent keys give defaults rather than exceptions.
 * String codes for content class, video progress type and payload type are mapped onto enums.
 * Those lookups match case-insensitively and fall back to a fixed constant for unknown input. The
 * payload type is resolved before the payload itself, because URL payloads starting with "//" are
 * given an http: scheme.
 */
package com.meldelix.sdk.mobileads.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AdContent {
    private static final String HTTP_MODIFIER = "http:";
    public static final float DEFAULT_OPACITY = 1.f;

    public interface Json{
        String CONTENT_TYPE = "type";
        String PUB_ID = "publisherId";
        String ZONE_ID = "zoneId";
        String ID = "id";
        String SUBTYPE = "subtype";
        String PAYLOAD = "payload";
        String PAYLOAD_TYPE = "payloadType";
        String PAYLOAD_BASE_URL = "payloadBaseUrl";
        String BITRATE = "bitrate";
        String CLASS = "class";
        String TEXT = "text";
        String SUBTEXT = "subtext";
        String VIDEO_PROGRESS_TYPE = "videoProgressType";
        String VENDOR_INTEGRATION_CODE = "vendorIntegrationCode";
        String W2E_VENDOR_INTEGRATION_CODE = "w2eVendorIntegrationCode";
        String BACKGROUND_OPACITY = "opacity";
        String HEIGHT = "height";
        String WIDTH = "width";
        String SIZE_TYPE = "sizeType";
        String VIDEO_SUPPORT = "videoSupport";

        String THIRD_PARTY_USER_ID = "thirdPartyUserId";
    }

    public enum ContentClass {
        CONTENT("content"),
        BRANDED_ASSET("brandedAsset"),
        THIRDPARTY("thirdParty"),
        DAP_ASSET("dapAsset"),
        DISMISSAL_OPTIONS("dismissalOptions"),
        ASPECT_RATIO("aspectRatio"),
        VIDEO_SUPPORT("videoSupport"),
        UNSUPPORTED("unsupported");

        private final String mJsonValue;

        ContentClass(String jsonValue) {
            mJsonValue = jsonValue;
        }

        public String getJsonValue() {
            return mJsonValue;
        }

        /**
         * Returns the first constant whose JSON value equals the input ignoring case. Unmatched
         * input such as "video" yields UNSUPPORTED.
         */
        public static ContentClass getContentClassForJsonValue(String jsonValue) {
            for (ContentClass curContentClass : ContentClass.values()) {
                if (curContentClass.getJsonValue().equalsIgnoreCase(jsonValue)) {
                    return curContentClass;
                }
            }
            return UNSUPPORTED;
        }
    }

    public enum ProgressType {
        TIMER("TIMER"),
        POWER_BAR("powerBar"),
        NONE("none");

        private final String mJsonValue;

        ProgressType(String jsonValue) {
            mJsonValue = jsonValue;
        }

        public String getJsonValue() {
            return mJsonValue;
        }

        /**
         * Matching ignores case, so "timer" and "TIMER" both resolve to TIMER. Anything else,
         * including the empty string a missing key produces, gives NONE.
         */
        public static ProgressType getProgressTypeForJsonValue(String jsonValue) {
            for (ProgressType curProgressType : ProgressType.values()) {
                if (curProgressType.getJsonValue().equalsIgnoreCase(jsonValue)) {
                    return curProgressType;
                }
            }
            return NONE;
        }
    }

    public enum PayloadType {
        HTML("HTML"),
        URL("URL");

        private final String mJsonValue;

        PayloadType(String jsonValue) {
            mJsonValue = jsonValue;
        }

        public String getJsonValue() {
            return mJsonValue;
        }

        /**
         * An absent payloadType key arrives here as an empty string and so also resolves to URL.
         */
        public static PayloadType getPayloadTypeForJsonValue(String jsonValue){
            for (PayloadType curType : PayloadType.values()) {
                if(curType.getJsonValue() != null && curType.getJsonValue().equalsIgnoreCase(jsonValue)) {
                    return curType;
                }
            }

            //Choose URL vs null in case some new type is coming and templates dont know about it yet.
            return URL;
        }
    }

    private final long mId;
    private final String mSubType;
    private final PayloadType mPayloadType;
    private final String mPayload;
    private final String mPayloadBaseUrl;
    private final int mBitrate;
    private final String mOfferText;
    private final String mOfferSubText;
    private final ProgressType mVideoProgressType;
    private final ContentClass mContentClass;
    private final String mVic;
    private final String mSizeType;

    private final int mHeight;
    private final int mWidth;
    private float mOpacity = DEFAULT_OPACITY;
    private final String m3pUserId;
    private final boolean mVideoSupportEnabled;

    public AdContent(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("json is null");
        }

        // For absent keys, optLong and optInt return 0 and optString returns an empty string. So
        // id, bitrate, height and width default to 0, and the text fields default to an empty
        // string.
        mId = json.optLong(Json.ID);
        mSubType = json.optString(Json.SUBTYPE);
        // Must be assigned before processPayload runs on the next line, since that method reads
        // getPayloadType() to decide whether to add the scheme.
        mPayloadType = PayloadType.getPayloadTypeForJsonValue(json.optString(Json.PAYLOAD_TYPE));
        mPayload = processPayload(json.optString(Json.PAYLOAD));
        // Unlike the other strings, a missing base URL stays null because of the explicit null
        // fallback.
        mPayloadBaseUrl = json.optString(Json.PAYLOAD_BASE_URL, null);
        mBitrate = json.optInt(Json.BITRATE);
        mOfferText = json.optString(Json.TEXT);
        mOfferSubText = json.optString(Json.SUBTEXT);
        mVideoProgressType = ProgressType.getProgressTypeForJsonValue(json.optString(Json.VIDEO_PROGRESS_TYPE));
        //unknown classes fall back to UNSUPPORTED
        mContentClass = ContentClass.getContentClassForJsonValue(json.optString(Json.CLASS));
        // The vendor integration code falls back to the W2E key's value when the primary key is
        // absent, and to an empty string when both are absent.
        mVic = json.optString(Json.VENDOR_INTEGRATION_CODE, json.optString(Json.W2E_VENDOR_INTEGRATION_CODE));
        m3pUserId = json.optString(Json.THIRD_PARTY_USER_ID);
        // Opacity arrives as a percentage, defaulting to 100. It is clamped to 0–100 and divided
        // by 100: 150 becomes 1.0, -5 becomes 0.0 and 45 becomes 0.45.
        mOpacity = (float) Math.max(0, Math.min(100, json.optInt(Json.BACKGROUND_OPACITY, 100))) / 100;
        mHeight = json.optInt(Json.HEIGHT);
        mWidth = json.optInt(Json.WIDTH);
        mSizeType = json.optString(Json.SIZE_TYPE);
        mVideoSupportEnabled = json.optBoolean(Json.VIDEO_SUPPORT);
    }

    public long getId() {
        return mId;
    }

    public String getSubType() {
        return mSubType;
    }

    public String getPayload() {
        return mPayload;
    }

    public PayloadType getPayloadType() {
        return mPayloadType;
    }

    public String getPayloadBaseUrl() { return mPayloadBaseUrl; }

    public int getBitrate() {
        return mBitrate;
    }

    public ContentClass getContentClass() {
        return mContentClass;
    }

    public ProgressType getVideoProgressType() {
        return mVideoProgressType;
    }

    public String getVic() { return mVic; }

    public int getHeight() { return mHeight; }

    public int getWidth() { return mWidth; }

    public String getSizeType() { return mSizeType; }

    public String get3pUserId() { return m3pUserId; }

    public float getOpacity() {
        return mOpacity;
    }

    public String getOfferText() {
        return mOfferText;
    }

    public String getOfferSubText() {
        return mOfferSubText;
    }

    public boolean isVideoSupportEnabled() { return mVideoSupportEnabled; }

    private String processPayload(String payload) {
        if (getPayloadType() == PayloadType.URL &&
                payload != null &&
                payload.length() > 0 &&
                payload.startsWith("//")) {
            return HTTP_MODIFIER + payload;
        }
        return payload;
    }
}
