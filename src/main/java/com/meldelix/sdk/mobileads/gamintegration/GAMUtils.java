package com.meldelix.sdk.mobileads.gamintegration;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class GAMUtils {
    private static final String KEYWORDS_SEPARATOR = ",";
    private static final String KEY_VALUE_SEPARATOR = ":";

    /**
     * Converts the keywords which came from GAM back to a map
     * The keywords from the Ad server are in this format -
     * "keyword1:value1,keyword2:value2,keyword3:value3..."
     * @param gamKeywordsString string of Keywords from the ad server
     * @return A map of keywords. - Null if input is invalid
     */
    public static Map<String, String> convertGAMKeywordsToMap(String gamKeywordsString) {
        Map<String, String> keywordMap = null;
        if (gamKeywordsString != null && !gamKeywordsString.isEmpty()) {
            keywordMap = new HashMap<>();
            String[] keywords = gamKeywordsString.split(KEYWORDS_SEPARATOR);
            String key;
            String value;
            String[] keyWordAndValue;

            for (String s : keywords) {
                if (!TextUtils.isEmpty(s) && s.contains(KEY_VALUE_SEPARATOR)) {
                    // Values containing ':' split into more than two parts and are dropped; for
                    // example "a:b:c" is ignored while "a:b" gives a=b.
                    keyWordAndValue = s.split(KEY_VALUE_SEPARATOR);
                    if (keyWordAndValue.length == 2) {
                        key = keyWordAndValue[0];
                        value = keyWordAndValue[1];
                        // A repeated key keeps the last value seen.
                        keywordMap.put(key, value);
                    }
                }
            }
        }
        return keywordMap;
    }

    /**
     * Convert a collection of targeting parameters to a comma-delimited string
     * @param strings the targeting parameters
     * @return the joined string, or null if strings is null
     */
    public static String joinKeywords(Iterable<String> strings) {
        if (strings == null) {
            return null;
        }
        // For example ["k1:v1","k2:v2"] gives "k1:v1,k2:v2", the format the map converter reads
        // back.
        return TextUtils.join(KEYWORDS_SEPARATOR, strings);
    }
}
