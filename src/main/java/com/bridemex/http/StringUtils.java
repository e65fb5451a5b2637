/*
 * Provides locale-independent formatting and ${key} template substitution.
 */
package com.bridemex.http;

import java.util.HashMap;
import java.util.Locale;

public class StringUtils {

    public static String format(String format, Object... args) {
        // Locale.ENGLISH keeps '.' as the decimal separator, so "%.1f" with 2.5 yields 2.5 on
        // every device locale.
        return String.format(Locale.ENGLISH, format, args);
    }

    // Replaces each ${key} in str with the matching value from args; keys without a value are dropped.
    public static String substitute(String str, HashMap<String, Object> args) {
        StringBuilder parsed = new StringBuilder();
        String PREFIX = "${";
        String SUFFIX = "}";
        int tail = 0;
        int index;

        while((index = str.indexOf(PREFIX, tail)) != -1) {
            int key_start = index + PREFIX.length();
            // Every ${ needs a closing }; otherwise key_end is -1 and substring throws.
            int key_end = str.indexOf(SUFFIX, key_start);
            parsed.append(str.substring(tail, index));
            String key = str.substring(key_start, key_end);
            Object value = args.get(key);
            if(value != null) {
                parsed.append(value.toString());
            }

            // Resume just past the brace, e.g. "Hi ${name}!" with name=Ann gives index 3,
            // key_start 5, key_end 9, tail 10, and the result "Hi Ann!".
            tail = key_end + SUFFIX.length();
        }

        // This appends the text after the last placeholder, or the whole string when there is
        // none.
        if(tail < str.length()) {
            parsed.append(str.substring(tail));
        }

        return parsed.toString();
    }
}
