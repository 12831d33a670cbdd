package com.dorvavia.html;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The header lines of an RFC 822 style message part, read up to and including the empty line
 * that ends them. Field names are matched case-insensitively.
 */
@PublicApi
public class RFC822Head {
    private final Map<String, String> fields = new HashMap<String, String>();

    /**
     * Reads the header from is, leaving the stream at the first byte of the body.
     */
    public RFC822Head(InputStream is)
        throws IOException
    {
        String lastName = null;
        String line;

        while ((line = readLine(is)).length() > 0) {
            if (lastName != null && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                // A folded line continues the previous field.
                fields.put(lastName, fields.get(lastName) + " " + line.trim());
                continue;
            }

            int colon = line.indexOf(':');

            if (colon < 1) {
                throw new IOException("RFC822Head: corrupt header line: " + line);
            }

            lastName = line.substring(0, colon).trim().toLowerCase();
            fields.put(lastName, line.substring(colon + 1).trim());
        }
    }

    /**
     * Returns the value of the named field, or null if the header has no such field.
     */
    public String getHeaderField(String name) {
        return fields.get(name.toLowerCase());
    }

    /**
     * Returns the value of a parameter in a header value such as
     * <code>form-data; name="a"; filename="b"</code>: the value without quotes, an empty string
     * for a parameter without value (like form-data), or null if the parameter is missing.
     */
    public static String extractParamValue(String headerValue, String param) {
        if (headerValue == null) {
            return null;
        }

        int start = 0;
        boolean quoted = false;

        for (int i = 0; i <= headerValue.length(); i++) {
            char c = (i < headerValue.length()) ? headerValue.charAt(i) : ';';

            if (c == '"') {
                quoted = !quoted;
            } else if (c == ';' && (!quoted || i == headerValue.length())) {
                String token = headerValue.substring(start, i).trim();
                int eq = token.indexOf('=');
                String name = (eq < 0) ? token : token.substring(0, eq).trim();

                if (name.equalsIgnoreCase(param)) {
                    String value = (eq < 0) ? "" : token.substring(eq + 1).trim();

                    if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }

                    return value;
                }

                start = i + 1;
            }
        }

        return null;
    }

    private static String readLine(InputStream is)
        throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;

        while ((c = is.read()) != '\n') {
            if (c == -1) {
                throw new IOException("RFC822Head: premature end of file");
            }

            if (c != '\r') {
                line.write(c);
            }
        }

        return line.toString("ISO-8859-1");
    }
}
