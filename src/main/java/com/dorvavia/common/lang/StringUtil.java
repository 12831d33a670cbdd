package com.dorvavia.common.lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility functions for String manipulation.
 */
public class StringUtil extends ObjectUtil {
    /**
     * Converts the byte array to a string using the default encoding.
     * 
     * If the byte array is null this method will return the string "<null>".
     * 
     * @param str a byte array
     * @return a String representing the argument byte array
     */
    public static String toString(byte[] str) {
        // Decodes with the platform default charset, so results can differ between machines.
        return str != null ? new String(str) : NULL_STRING;
    }

    /**
     * Converts the char array to a string
     * 
     * If the char array is null this method will return the string "<null>".
     * 
     * @param str a char array
     * @return a String representing the argument char array
     */
    public static String toString(char[] str) {
        return str != null ? new String(str) : NULL_STRING;
    }

    /**
     * Compares to String objects.
     * 
     * @return true is strings are equal or both nulls.
     */
    public static boolean equals(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    public static String notEmpty(String string, String nvl) {
        // Whitespace-only strings count as empty. Any other string is returned untrimmed.
        return string == null || string.trim().length() == 0 ? nvl : string;
    }

    public static String notNull(String string, String defaultValue) {
        return string == null ? defaultValue : string;
    }

    /**
     * Convert the String to false or true.
     * 
     * @param param String e.g 'ddd' or 'true' or 'false.
     * @param defaultValue is returned unless the param is 'true' or 'false' in
     *            which case their boolean counterpart is returned.
     * @return
     */
    public static boolean toBool(String param, boolean defaultValue) {
        // Case-insensitive, so "TRUE" gives true. A null param falls through to the default.
        if ("true".equalsIgnoreCase(param))
            return true;

        if ("false".equalsIgnoreCase(param))
            return false;

        return defaultValue;
    }

    /**
     * Splits a string in pieces after a specificed character. The parts are
     * <b>not</b> trimmed for spaces.
     * 
     * <pre>
     * Examples:
     *    split(&quot;a b c d&quot;, ' ') returns [a,b,c,d]
     *    split(&quot;  a  b   c d&quot;, ' ') returns [, , a, , b, , , c, d]
     * </pre>
     * 
     */
    public static String[] split(String string, char sepChar) {
        return split(string, sepChar, false);
    }

    /**
     * Splits a string in pieces after a specificed character. The parts <b>are</b>
     * trimmed for spaces.
     * 
     * <pre>
     * Examples:
     *    splitAndTrim(&quot;a, b ,c&quot;, ',') returns [a,b,c]
     * </pre>
     * 
     */
    public static String[] splitAndTrim(String string, char sepChar) {
        return split(string, sepChar, true);
    }

    private static String[] split(String s, char sepChar, boolean trim) {
        if (s == null)
            return new String[0];

        ArrayList<String> arr = new ArrayList<String>();

        int i = 0;

        // The loop ends when i reaches the end, so a trailing separator adds no empty last token.
        // For example, "a,b," gives [a, b], ",a" gives ["", a], and "" gives an empty array.
        while (i < s.length()) {
            int indexOfSepChar = s.indexOf(sepChar, i);

            if (indexOfSepChar < 0)
                indexOfSepChar = s.length();

            String token = s.substring(i, indexOfSepChar);

            arr.add(trim ? token.trim() : token);

            // Steps past the separator. When none was found, i becomes length + 1 and the loop
            // ends.
            i = indexOfSepChar + 1;
        }

        return arr.toArray(new String[arr.size()]);
    }

    public static String capitalize(String string) {
        return capitalize(string, null);
    }

    public static String capitalize(String string, Locale l) {
        if (string == null || string.length() == 0)
            return string;

        if (l == null)
            l = Locale.getDefault();

        // Only the first character is upper-cased, using the locale. The rest is left unchanged.
        return string.substring(0, 1).toUpperCase(l) + string.substring(1);
    }

    public static boolean isEmpty(String string) {
        // Same test as notEmpty, so whitespace-only strings are empty.
        return string == null || string.trim().length() == 0;
    }

    public static String join(Collection<?> collection, String delimiter) {
        StringBuilder buf = new StringBuilder();

        // The delimiter goes before every element except the first. A null collection throws
        // NullPointerException, and null elements appear as "null".
        String delimiterInUse = "";

        for (Object next : collection) {
            buf.append(delimiterInUse).append(next);

            delimiterInUse = delimiter;
        }

        return buf.toString();
    }

    public static String join(String[] strings, String delimiter) {
        StringBuilder buf = new StringBuilder();

        String delimiterInUse = "";

        // A null array throws NullPointerException. Null entries appear as "null".
        for (int i = 0; i < strings.length; i++) {
            buf.append(delimiterInUse).append(strings[i]);

            delimiterInUse = delimiter;
        }

        return buf.toString();
    }

    /**
     * Find the index of first character of the line containing index in text.
     */
    public static int findBeginningOfLine(int index, CharSequence text) {
        if (index < 0) {
            return -1;
        }

        StringBuilder stringSearcher = new StringBuilder(text);
        // Searching from index - 1 means a newline at index belongs to the line it ends. With no
        // earlier newline, -1 + 1 gives 0. Example: "ab\ncd" with index 4 gives 3.
        int startIndex = stringSearcher.lastIndexOf("\n", index - 1) + 1;

        return startIndex;
    }

    /**
     * Find the index of the end of the line containing index in text.
     */
    public static int findEndOfLine(int index, CharSequence text) {
        // index == length is allowed and returns the length.
        if (index > text.length()) {
            return -1;
        }

        StringBuilder stringSearcher = new StringBuilder(text);
        // The result is the position of the '\n' itself, used as an exclusive end. Example:
        // "ab\ncd" with index 1 gives 2.
        int endIndex = stringSearcher.indexOf("\n", index);

        if (endIndex >= 0) {
            return endIndex;
        } else {
            return text.length();
        }
    }

    /**
     * Find all lines in text that match pattern.
     * 
     * @param text can be a String, StringBuffer or StringBuilder
     */
    public static List<CharSequence> grep(Pattern pattern, CharSequence text) {
        if (pattern == null) {
            throw new IllegalArgumentException("Pattern parameter was null, text '" + text + "'");
        }

        List<CharSequence> matches = new ArrayList<CharSequence>();

        Matcher matcher = pattern.matcher(text);

        // The next search starts after the end of the matched line, so a line with several matches
        // is reported once. A match across newlines yields all the lines it spans.
        for (int index = 0; index <= text.length() && matcher.find(index); index = findEndOfLine(matcher.end(), text) + 1) {
            int start = findBeginningOfLine(matcher.start(), text);
            int end = findEndOfLine(matcher.end(), text);

            // The line is returned without its terminating newline.
            matches.add(text.subSequence(start, end));
        }

        return matches;
    }
    
    /**
     * Convenience method to convert a String to a int.
     * 
     * @param param the parameter from the String, see 
     * {@link Integer#parseInt(String)}.
     * @param defaultValue a default value that will be returned if the 
     * conversion cannot be done
     * @return the int value represented by the String or the default if the 
     * parameter is null or cannot be converted.
     */
    public static int toInt(String param, int defaultValue) {
        try {
            if (param == null) {
                return defaultValue;
            } else {
                // parseInt does not trim, so " 5" gives the default.
                return Integer.parseInt(param);
            }
        } catch (NumberFormatException ignore) {
            return defaultValue;
        }        
    }
    
    /**
     * Convenience method to convert a String to a long.
     * 
     * @param param the parameter from the String, see 
     * {@link Long#parseLong(String)}.
     * @param defaultValue a default value that will be returned if the 
     * conversion cannot be done
     * @return the long value represented by the String or the default if the 
     * parameter is null or cannot be converted.
     */
    public static long toLong(String param, long defaultValue) {
        try {
            if (param == null) {
                return defaultValue;
            } else {
                return Long.parseLong(param);
            }
        } catch (NumberFormatException ignore) {
            return defaultValue;
        }        
    }
    

    /**
     * Convenience method to convert a String to a double.
     * 
     * @param param the parameter from the String, see 
     * {@link Double#parseDouble(String)}.
     * @param defaultValue a default value that will be returned if the 
     * conversion cannot be done
     * @return the double value represented by the String or the default if the 
     * parameter is null or cannot be converted.
     */
    public static double toDouble(String param, double defaultValue) {
        try {
            if (param == null) {
                return defaultValue;
            } else {
                // Unlike parseInt and parseLong, parseDouble ignores surrounding whitespace, so "
                // 5" gives 5.0.
                return Double.parseDouble(param);
            }
        } catch (NumberFormatException ignore) {
            return defaultValue;
        }        
    }    
    
}
