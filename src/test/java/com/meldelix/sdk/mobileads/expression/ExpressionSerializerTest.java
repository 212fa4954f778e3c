/*
 * Checks that ExpressionSerializer.fromJson builds a rule from JSON and that evaluate applies it
 * to a map of targeting values. The cases cover a numeric gte against a value stored as text, a
 * negated eq against a single value or a list, a missing key, numbers tested against text, an
 * empty object that yields null, and an unknown operator whose rule evaluates to false.
 */
package com.meldelix.sdk.mobileads.expression;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** A line item's client targeting, evaluated against the local targeting parameters. */
@RunWith(RobolectricTestRunner.class)
public class ExpressionSerializerTest {

    @Test
    public void clientTargetingRules() throws Exception {
        Expression rule = ExpressionSerializer.fromJson(new JSONObject("{\"op\":\"and\",\"args\":["
                + "{\"op\":\"gte\",\"key\":\"custom.level\",\"value\":5},"
                + "{\"op\":\"not\",\"arg\":{\"op\":\"eq\",\"key\":\"custom.segment\",\"value\":\"whales\"}}]}"));
        Map<String, Object> targeting = new HashMap<>();
        targeting.put("custom.level", "12");
        targeting.put("custom.segment", "minnows");
        // Level "12" is text, yet it passes gte 5, and segment minnows is not whales, so both arms
        // of the and hold.
        assertTrue(rule.evaluate(targeting));
        targeting.put("custom.segment", Arrays.asList("whales", "vip"));
        // A list value counts as equal when it contains whales, so the not fails and with it the
        // whole and.
        assertFalse(rule.evaluate(targeting));
        targeting.remove("custom.level");
        targeting.put("custom.segment", "minnows");
        // With the level key absent, gte evaluates to false instead of throwing, so the rule is
        // false even though the segment is fine again.
        assertFalse(rule.evaluate(targeting));
        // numbers against text, alone or in a list, don't match
        assertFalse(ExpressionSerializer.fromJson(new JSONObject("{\"op\":\"in\",\"key\":\"custom.segment\",\"values\":[1,2]}")).evaluate(targeting));
        targeting.put("custom.tags", Arrays.asList("new"));
        assertFalse(ExpressionSerializer.fromJson(new JSONObject("{\"op\":\"eq\",\"key\":\"custom.tags\",\"value\":3}")).evaluate(targeting));
        // no rule, and a rule that can't be read
        assertNull(ExpressionSerializer.fromJson(new JSONObject()));
        assertFalse(ExpressionSerializer.fromJson(new JSONObject("{\"op\":\"between\"}")).evaluate(targeting));
    }
}
