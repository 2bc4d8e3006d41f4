/*
 * Static helpers with no state that convert between delimited strings and int arrays, join values
 * with a separator, and test text for null or empty.
 */
package com.zalvebex.util;

import java.util.Collection;

public class StringUtil {

    /**
     * Splits {@code value} on {@code regex} and parses each piece as an int, so "1.2.3" with
     * "\\." gives {1, 2, 3}.
     */
    public static int[] toIntArray(String value, String regex) {
        String[] pieces = value.split(regex);
        int[] result = new int[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            // A piece that is not an int makes parseInt throw NumberFormatException out of the
            // method, for example the empty middle piece of "1..2".
            result[i] = Integer.parseInt(pieces[i]);
        }
        return result;
    }

    /**
     * Appends the separator only between values, so {1, 2, 3} with "." gives "1.2.3", which
     * toIntArray with "\\." turns back into {1, 2, 3}. An empty array gives "".
     */
    public static String join(int[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public static String join(Collection<String> values, String separator) {
        return String.join(separator, values);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
