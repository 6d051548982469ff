package com.tm.consent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small utility to support parsing of simple JSON objects and remote replies. You can use
 * this class for any kind of text field which shall be extracted through simple parsing of a string with delimiters.
 */
public class StringFieldExtractor {

    /**
     * A value ends at the first comma, space, '}', '+' or '$'. Inside the brackets, '+' and '$'
     * are plain characters.
     */
    private static final Pattern DELIMITER_PATTERN = Pattern.compile("[, }+$]");

    /**
     * Get an int field from a string buffer
     *
     * @param key
     *            The key of the field.
     * @param body
     *            The string to parse.
     * @return The int value of the field.
     */
    public static Integer getInteger(String key, String body) {
        String val = getString(key, body);
        if (val != null) {
            try {
                // A parse failure gives null, not an exception.
                return Integer.parseInt(val);
            } catch (Exception e) {
                // ignored
            }
        }
        return null;
    }

    /**
     * Get a boolean field from a string buffer
     *
     * @param key
     *            The key of the field.
     * @param body
     *            The string to parse.
     * @return The boolean value of the field.
     */
    public static Boolean getBoolean(String key, String body) {
        String strValue = getString(key, body);
        if (strValue != null) {
            try {
                // Anything other than "true", in any case, gives false.
                return Boolean.parseBoolean(strValue);
            } catch (Exception ex) {
                // ignored
            }
        }
        return null;
    }

    /**
     * Get a string field from a string buffer
     *
     * @param key
     *            The key of the field.
     * @param body
     *            The string to parse.
     * @return The string field.
     */
    public static String getString(String key, String body) {
        return getStringFrom(key, body, 0);
    }

    /**
     * Get a string field from a string buffer
     *
     * @param key
     *            The key of the field.
     * @param body
     *            The string to parse.
     * @param nStartOffset
     *            The offset to start the search for the key.
     * @return The string field.
     */
    public static String getStringFrom(String key, String body, int nStartOffset) {
        // Returns null when the key or a delimiter is not found, or on any exception. The value
        // starts one character after the key, which skips a single separator such as ':' or '='.
        // Example: key "id" in "x id=42,y" gives "42".
        String value = null;
        try {
            // Matches the key anywhere in the string, including inside a longer key: "id" also
            // matches in "uid=3".
            int key_at = body.indexOf(key, nStartOffset);
            if (key_at > -1) {
                int key_end = findDelimiter(DELIMITER_PATTERN, body, key_at);
                if (key_end > -1) {
                    value = body.substring(key_at + key.length() + 1, key_end).trim();
                }
            }
        } catch (Exception e) {
            //ignored
        }
        return value;
    }

    private static int findDelimiter(Pattern pDelimiter, String body, int key_at) {
        Matcher matcher = pDelimiter.matcher(body);
        if (matcher.find(key_at)) {
            return matcher.start();
        }
        return -1;
    }
}
