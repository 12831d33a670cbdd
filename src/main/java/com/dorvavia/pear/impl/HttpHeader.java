package com.dorvavia.pear.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start line and header fields of an HTTP/1.0 message: read from a request stream, or built
 * and written as a response.
 */
public class HttpHeader {
    private String _startLine;

    private final Map<String, String> _fields = new LinkedHashMap<String, String>();

    public HttpHeader() {
    }

    /**
     * Reads the start line and the header fields up to the empty line; the body is left unread.
     */
    public HttpHeader(InputStream in) throws IOException {
        _startLine = readLine(in);

        if (_startLine == null) {
            throw new IOException("No HTTP request line");
        }

        for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
            int colon = line.indexOf(':');

            if (colon > 0) {
                _fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    public void setStartLine(String startLine) {
        _startLine = startLine;
    }

    public void setHeaderField(String name, String value) {
        _fields.put(name, value);
    }

    /**
     * The request URI of the request line ("GET /a/b?x HTTP/1.0" gives "/a/b"), without the query.
     */
    public String getRequestURI() {
        String[] parts = _startLine != null ? _startLine.trim().split("\\s+") : new String[0];
        String uri = parts.length > 1 ? parts[1] : "";
        int query = uri.indexOf('?');

        return query >= 0 ? uri.substring(0, query) : uri;
    }

    public void writeTo(OutputStream out) throws IOException {
        StringBuilder header = new StringBuilder();
        header.append(_startLine).append("\r\n");

        for (Map.Entry<String, String> field : _fields.entrySet()) {
            header.append(field.getKey()).append(": ").append(field.getValue()).append("\r\n");
        }

        header.append("\r\n");
        out.write(header.toString().getBytes("ISO-8859-1"));
    }

    /**
     * A line without its CR LF, or null at end of stream.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;

        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }

        return c < 0 && line.length() == 0 ? null : line.toString();
    }
}
