package com.meldelix.sdk.mobileads.model.targetingparam;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a line item's {@code 1pTargeting} / {@code 3pTargeting}: an object keyed by provider
 * name whose values are objects of targeting keys; each value is kept as text.
 */
public class TargetingParamSerializer {

    /** Empty for null; a provider whose value is not an object is left out. */
    public Map<String, TargetingParamItem> fromJSON(JSONObject json) {
        Map<String, TargetingParamItem> items = new HashMap<>();
        if (json == null) {
            return items;
        }
        Iterator<String> providers = json.keys();
        while (providers.hasNext()) {
            String provider = providers.next();
            JSONObject pairs = json.optJSONObject(provider);
            if (pairs == null) {
                continue;
            }
            Map<String, String> values = new LinkedHashMap<>();
            Iterator<String> keys = pairs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = pairs.opt(key);
                if (value != null && value != JSONObject.NULL) {
                    values.put(key, String.valueOf(value));
                }
            }
            items.put(provider, new TargetingParamItem(values));
        }
        return items;
    }
}
