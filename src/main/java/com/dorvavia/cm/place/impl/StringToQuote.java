package com.dorvavia.cm.place.impl;

/**
 * Writes the comma-separated list of single-quoted tokens (or bare null) that StringToUnquote
 * reads; quotes and backslashes inside a token are escaped with a backslash.
 */
public class StringToQuote
{
    private final StringBuffer buffer = new StringBuffer();

    public void quote(String string)
    {
        if (buffer.length() > 0) {
            buffer.append(',');
        }
        if (string == null) {
            buffer.append("null");
        } else {
            buffer.append('\'');
            for (int i = 0; i < string.length(); i++) {
                char c = string.charAt(i);
                if (c == '\'' || c == '\\') {
                    buffer.append('\\');
                }
                buffer.append(c);
            }
            buffer.append('\'');
        }
    }

    public void quote(int value)
    {
        quote(String.valueOf(value));
    }

    public void quote(boolean value)
    {
        quote(String.valueOf(value));
    }

    public String toString()
    {
        return buffer.toString();
    }
}
