/*
 * A tagged value that holds one kind of data at a time: a boolean, double, long, string, list,
 * nested map of further values or JSON object. Each constructor sets the matching field and fixes
 * mType to say which field is live. addToJSON and addToMap write that live value under a given key
 * into a caller-supplied accumulator. A map value recurses into its children, so a tree of values
 * becomes nested JSONObjects or nested HashMaps.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdTargetingValue {
    private static final String LOG_TAG = "AdTargetingValue";

    enum Type {
        STRING,
        BOOLEAN,
        DOUBLE,
        LONG,
        STRING_MAP,
        LIST,
        JSON_OBJECT,
    }

    /**
     * Set once by the constructor; only the field that matches it is assigned, and every other
     * field keeps its default.
     */
    private final Type mType;
    private String mStringValue;
    private JSONObject mJsonObjectValue;
    private boolean mBooleanValue;
    private double mDoubleValue;
    private long mLongValue;
    private List<?> mListValue;
    private Map<String, AdTargetingValue> mMapValue;

    public AdTargetingValue(boolean value) {
        mBooleanValue = value;
        mType = Type.BOOLEAN;
    }

    public AdTargetingValue(double value) {
        mDoubleValue = value;
        mType = Type.DOUBLE;
    }

    public AdTargetingValue(long value) {
        mLongValue = value;
        mType = Type.LONG;
    }

    public AdTargetingValue(String value) {
        mStringValue = value;
        mType = Type.STRING;
    }

    public AdTargetingValue(List<?> list) {
        mListValue = list;
        mType = Type.LIST;
    }

    public AdTargetingValue(Map<String, AdTargetingValue> value) {
        mMapValue = value;
        mType = Type.STRING_MAP;
    }

    public AdTargetingValue(JSONObject JSONObject) {
    	mJsonObjectValue = JSONObject;
    	mType = Type.JSON_OBJECT;
    }

    void addToJSON(String key, JSONObject accumulator) throws JSONException {
        switch (mType) {
        case BOOLEAN:
            accumulator.put(key, mBooleanValue);
            break;
        case DOUBLE:
            accumulator.put(key, mDoubleValue);
            break;
        case LONG:
            accumulator.put(key, mLongValue);
            break;
        case STRING:
            accumulator.put(key, mStringValue);
            break;
        case LIST:
            accumulator.put(key, new JSONArray(mListValue));
            break;
        // A null map still writes the key, with an empty object as its value, rather than leaving
        // the key out.
        case STRING_MAP:
            JSONObject mapObj = new JSONObject();

            if (mMapValue != null) {
                for (Map.Entry<String, AdTargetingValue> entry : mMapValue.entrySet()) {
                    // Each child writes itself under its own key into mapObj; e.g. a map {"a":
                    // long 1} stored under "k" yields {"k":{"a":1}}.
                    entry.getValue().addToJSON(entry.getKey(), mapObj);
                }
            }

            accumulator.put(key, mapObj);
            break;
        case JSON_OBJECT:
        	accumulator.put(key, mJsonObjectValue);
        	break;
        }
    }

    /**
     * Mirrors addToJSON for plain Java maps, with two differences: a list is stored as the same
     * List object instead of a JSONArray, and a null JSON object adds no key at all.
     */
    void addToMap(String key, Map<String, Object> accumulator) {
        switch (mType) {
        case BOOLEAN:
            accumulator.put(key, mBooleanValue);
            break;
        case DOUBLE:
            accumulator.put(key, mDoubleValue);
            break;
        case LONG:
            accumulator.put(key, mLongValue);
            break;
        case STRING:
            accumulator.put(key, mStringValue);
            break;
        case LIST:
            accumulator.put(key, mListValue);
            break;
        case STRING_MAP:
            Map<String, Object> mapObj = new HashMap<String, Object>();

            if (mMapValue != null) {
                for (Map.Entry<String, AdTargetingValue> entry : mMapValue.entrySet()) {
                    entry.getValue().addToMap(entry.getKey(), mapObj);
                }
            }

            accumulator.put(key, mapObj);
            break;
        case JSON_OBJECT:
        	if(mJsonObjectValue != null){
        		accumulator.put(key, mJsonObjectValue);
        		break;
        	}
        	break;
        // Every current Type has its own case, so this branch only logs if a Type is added without
        // a matching case here.
        default:
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "attempted to add targeting param of unsupported type to map: " + mType);
            }
        }
    }
}
