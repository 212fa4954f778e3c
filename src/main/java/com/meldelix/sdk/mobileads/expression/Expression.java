package com.meldelix.sdk.mobileads.expression;

import java.util.Map;

/** A line item's client targeting rule, evaluated against the local targeting parameters. */
public interface Expression {
    boolean evaluate(Map<String, Object> parameters);
}
