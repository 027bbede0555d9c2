/*
 * Shared string constants for punctuation and separators, plus three small helpers: inserting into
 * a string, joining values with a separator, and reading a string resource without throwing.
 */
package org.linphone.newstyle.util;

import android.content.Context;
import android.content.res.Resources;

public class StrUtils {
    public static final String EMPTY = "";
    public static final String DOT = ".";
    public static final String COMMA = ",";
    public static final String DASH = "-";
    public static final String AT = "@";
    public static final String SEMICOLON = ";";
    public static final String EQUAL = "=";
    public static final String QUESTION_MARK = "?";
    public static final String SLASH = "/";
    /**
     * MINUTE_SYMBOL and SINGLE_QUOTE hold the same single apostrophe; SECOND_SYMBOL is two
     * apostrophes, not a double quote character.
     */
    public static final String MINUTE_SYMBOL = "'";
    public static final String SECOND_SYMBOL = "''";
    public static final String PERCENTAGE = "%";
    public static final String LEFT_BRACKET = "[";
    public static final String RIGHT_BRACKET = "]";
    public static final String LEFT_PARENTHESIS = "(";
    public static final String RIGHT_PARENTHESIS = ")";
    public static final String QUOTE = "\"";
    public static final String UNDER_LINE = "_";
    /**
     * Both dividers end with a line feed, so whatever is appended next starts on a new line.
     */
    public static final String DIVIDER = "------------------------------------------\n";
    public static final String DOUBLE_DIVIDER = "------------------------------------------------------------------------------------\n";
    public static final String SINGLE_QUOTE = "'";
    public static final String LEFT_CURLY_BRACKET = "{";
    public static final String RIGHT_CURLY_BRACKET = "}";
    public static final String COLON = ":";
    public static final String PLUS = "+";
    public static final String HASH_TAG = "#";
    public static final String LINE_FEED = "\n";
    /**
     * The four-letter text, not a null reference.
     */
    public static final String NULL_STRING = "null";

    /**
     * index must lie between 0 and the original length, or StringBuilder throws
     * StringIndexOutOfBoundsException; for example, inserting "X" at 1 into "abc" gives "aXbc". A
     * null addStr inserts the text "null".
     */
    public static String insertString(String originalStr, String addStr, int index) {
        return new StringBuilder(originalStr).insert(index, addStr).toString();
    }

    public static String join(String interval, String... strings) {
        StringBuilder builder = new StringBuilder();

        // Every element, including the last, is followed by interval, and null elements appear as
        // "null"; for example, join(",", "a", "b") builds "a,b," before the trim below.
        for (String string : strings) {
            builder.append(string).append(interval);
        }

        // With no elements the builder is empty and "" is returned. String.valueOf keeps a null
        // interval consistent, since append wrote "null" and four characters are removed.
        if (builder.length() > 0) {
            // trim the last interval string
            builder.setLength(builder.length() - String.valueOf(interval).length());
        }

        return builder.toString();
    }

    /**
     * Returns "" instead of throwing when id names no string resource.
     */
    public static String fromResource(Context context, int id) {
        String text = "";
        try {
            text = context.getString(id);
        } catch (Resources.NotFoundException ignored) {
        }
        return text;
    }
}
