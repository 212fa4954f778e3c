/*
 * Compiles a targeting JSON tree once into nested Expression lambdas, which are then evaluated
 * against a parameter map. parse recurses through and, or and not; leaf operators call comparison
 * or compare. compare decides between numeric and text order, with asNumber deciding what counts
 * as a number. A parse error anywhere yields one rule that is always false rather than an
 * exception.
 */
package com.meldelix.sdk.mobileads.expression;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads a line item's {@code clientTargeting} object:
 * {"op":"and"|"or","args":[...]}, {"op":"not","arg":{...}},
 * {"op":"eq"|"ne"|"lt"|"lte"|"gt"|"gte","key":k,"value":v}, {"op":"in","key":k,"values":[...]},
 * {"op":"exists","key":k}. A missing parameter makes a comparison false.
 */
public final class ExpressionSerializer {
    private static final String LOG_TAG = ExpressionSerializer.class.getSimpleName();

    private ExpressionSerializer() { }

    /** Null for a null or empty object; an object that can't be read gives a rule that is never met. */
    public static Expression fromJson(JSONObject json) {
        // Null means no targeting rule rather than a rule that fails.
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return parse(json);
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Unreadable client targeting " + json + ": " + e.getMessage());
            // An unknown operator or a missing field anywhere in the tree rejects the whole rule,
            // not only that branch.
            return parameters -> false;
        }
    }

    private static Expression parse(JSONObject json) throws JSONException {
        final String op = json.getString("op");
        switch (op) {
            case "and":
            case "or": {
                JSONArray args = json.getJSONArray("args");
                final List<Expression> parts = new ArrayList<>();
                for (int i = 0; i < args.length(); i++) {
                    parts.add(parse(args.getJSONObject(i)));
                }
                // One loop serves both operators: "and" stops at the first false part and returns
                // false, "or" stops at the first true part and returns true. With no parts, "and"
                // is true and "or" is false.
                final boolean and = op.equals("and");
                return parameters -> {
                    for (Expression part : parts) {
                        if (part.evaluate(parameters) != and) {
                            return !and;
                        }
                    }
                    return and;
                };
            }
            case "not": {
                final Expression inner = parse(json.getJSONObject("arg"));
                return parameters -> !inner.evaluate(parameters);
            }
            case "exists": {
                final String key = json.getString("key");
                // A key mapped to null counts as absent.
                return parameters -> parameters.get(key) != null;
            }
            case "in": {
                final String key = json.getString("key");
                JSONArray values = json.getJSONArray("values");
                final List<Object> options = new ArrayList<>();
                for (int i = 0; i < values.length(); i++) {
                    options.add(values.get(i));
                }
                return parameters -> {
                    Object actual = parameters.get(key);
                    for (Object option : options) {
                        // Matching goes through compare, so the parameter "3" matches the option 3
                        // because both become 3.0.
                        if (actual != null && Integer.valueOf(0).equals(compare(actual, option))) {
                            return true;
                        }
                    }
                    return false;
                };
            }
            case "eq":
            case "ne":
            case "lt":
            case "lte":
            case "gt":
            case "gte": {
                final String key = json.getString("key");
                // json.get keeps the JSON type, so the value may be a number, string or boolean,
                // and compare treats each differently.
                final Object expected = json.get("value");
                return parameters -> comparison(op, parameters, key, expected);
            }
            default:
                throw new JSONException("Unknown operator " + op);
        }
    }

    private static boolean comparison(String op, Map<String, Object> parameters, String key, Object expected) {
        Object actual = parameters.get(key);
        // A missing parameter makes every operator false, "ne" included.
        if (actual == null) {
            return false;
        }
        // For a collection parameter, "eq" returns whether any non-null item compares equal to the
        // expected value, and each other operator returns the negation of that.
        if (actual instanceof Collection) {
            boolean contains = false;
            for (Object item : (Collection<?>) actual) {
                contains |= item != null && Integer.valueOf(0).equals(compare(item, expected));
            }
            return op.equals("eq") == contains;
        }
        Integer result = compare(actual, expected);
        // Null means the values could not be ordered, e.g. actual 5 and expected "abc": only "ne"
        // is true, so "lt" and "gt" are both false.
        if (result == null) {
            return op.equals("ne");
        }
        switch (op) {
            case "eq": return result == 0;
            case "ne": return result != 0;
            case "lt": return result < 0;
            case "lte": return result <= 0;
            case "gt": return result > 0;
            default: return result >= 0;
        }
    }

    /** Numbers compare as numbers, everything else as text; null when they can't be ordered. */
    private static Integer compare(Object actual, Object expected) {
        Double a = asNumber(actual);
        Double b = asNumber(expected);
        if (a != null && b != null) {
            // E.g. actual "10" against expected 9 gives 10.0 against 9.0, a positive result, so
            // "gt" is true.
            return Double.compare(a, b);
        }
        // When only one side is numeric, only text equality is tested, since ordering a number
        // against text is undefined here.
        if (actual instanceof Number || expected instanceof Number) {
            return String.valueOf(actual).equals(String.valueOf(expected)) ? 0 : null;
        }
        // Lexicographic and case-sensitive, so "apple" sorts before "banana" and "Z" sorts before
        // "a".
        return String.valueOf(actual).compareTo(String.valueOf(expected));
    }

    private static Double asNumber(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                // Double.parseDouble also accepts surrounding whitespace and forms such as "NaN"
                // or "1e3", so those strings compare as numbers.
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
