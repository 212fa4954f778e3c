package com.meldelix.sdk.mobileads.model.targetingparam;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The key/value pairs a line item gives one provider (mediator) as custom targeting. */
public class TargetingParamItem {
    private final Map<String, String> mTargetingKeyValuePairs;

    public TargetingParamItem(Map<String, String> targetingKeyValuePairs) {
        mTargetingKeyValuePairs = Collections.unmodifiableMap(new LinkedHashMap<>(targetingKeyValuePairs));
    }

    public Map<String, String> getTargetingKeyValuePairs() {
        return mTargetingKeyValuePairs;
    }
}
