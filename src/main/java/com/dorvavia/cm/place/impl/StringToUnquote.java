/*
 * Reads values back from a comma-separated string of single-quoted tokens, moving the cursor index
 * forward one value per getString call. A value is either the bare word null or a quoted string in
 * which a backslash makes the next character literal. getint and getboolean read the next value
 * the same way, and verifyEmpty confirms nothing is left. Callers must read values in the order
 * they were written, for example 'x','true' read as getString then getboolean.
 */
package com.dorvavia.cm.place.impl;

import java.text.ParseException;

public class StringToUnquote
{
    /**
     * Position of the next unread character; lastIndex is the string length.
     */
    int index;
    final int lastIndex;
    final String quotedString;
    
    public StringToUnquote(String quotedString)
    {
        this.quotedString = quotedString;
        this.lastIndex = quotedString.length();
        this.index = 0;
    }
    
    public String getString() throws ParseException
    {
        String retVal;
        
        // Example: "null,'a'" returns null, moves index to 4, then the comma below is consumed,
        // leaving index at 5.
        if (lastIndex - index >= 4 && quotedString.substring(index, index + 4).equals("null")) {
            retVal = null;
            index += 4;
        } else {
            StringBuffer nextToken = new StringBuffer();

            verify('\'');

            // Running out of input before the closing quote throws from next(), so an unterminated
            // value fails; \' yields ' and \\ yields \.
            for (char c = next(); c != '\''; c = next()) {
                if (c == '\\') {
                    nextToken.append(next());
                } else {
                    nextToken.append(c);
                }
            }

            retVal = nextToken.toString();
        }

        // A comma is required only when more input follows, so the last value needs none.
        if (index < lastIndex) {
            verify(',');
        }

        return retVal;
    }

    public int getint() throws ParseException
    {
        String tmp = getString();
        // A null value reaches Integer.parseInt and fails with NumberFormatException rather than
        // ParseException.
        return Integer.parseInt(tmp);
    }

    public boolean getboolean() throws ParseException
    {
        String tmp = getString();
        // Boolean.parseBoolean gives true only for "true" in any case; null and any other text
        // give false.
        return Boolean.parseBoolean(tmp);
    }

    public void verifyEmpty() throws ParseException
    {
        if (index != lastIndex) {
            throw new ParseException(quotedString, index);
        }
    }
    
    void verify(char expected) throws ParseException
    {
        char got = next();

        if (got != expected) {
            // The reported offset is one past the wrong character, because next() has already
            // advanced.
            throw new ParseException(quotedString, index);
        }
    }

    char next() throws ParseException
    {
        if (index == lastIndex) {
            throw new ParseException(quotedString, index);
        } else {
            return quotedString.charAt(index++);
        }
    }
}
