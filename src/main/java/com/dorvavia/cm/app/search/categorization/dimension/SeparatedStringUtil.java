/*
 * Converts between a list of strings and one string of those values joined by a separator, in both
 * directions.
 */
package com.dorvavia.cm.app.search.categorization.dimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Utilities to create a String from a Collection and to create a List from a
 * String
 */
public class SeparatedStringUtil {
    /**
     * Splits value on the regex separator, trims each piece and drops empty ones; null gives an
     * empty list. Example: "a, ,b," with "," gives [a, b]. Because the separator is a regex,
     * characters such as "." or "|" must be escaped.
     */
    public List<String> createList(String value, String regexSeparator) {
        List<String> valueList = new ArrayList<String>();
        if (value != null) {
            String[] valueArray = value.split(regexSeparator);
            for (int i = 0; i < valueArray.length; i++) {
                String string = valueArray[i];
                string = string.trim();
                if (!"".equals(string)) {
                    valueList.add(string);
                }
            }

        }
        return valueList;
    }

    /**
     * Joins the values in iteration order, with the separator between them but not after the last.
     * Example: [a, b] with ", " gives "a, b"; null or an empty collection gives "".
     */
    public String createSeparatedString(Collection<String> values, String separator) {
        StringBuilder stringBuilder = new StringBuilder();
        if (values != null) {
            for (Iterator<String> it = values.iterator(); it.hasNext();) {
                String string = it.next();
                stringBuilder.append(string);
                if (it.hasNext()) {
                    stringBuilder.append(separator);
                }
            }
        }
        return stringBuilder.toString();
    }
}
