package com.dorvavia.common.net;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlUtil {

    public UrlUtil() {
    }

    /**
     * Strips the query from a URL and returns the url.
     */
    public URI stripQuery(URI url) {
        // Only scheme, host, port and path are carried over, so user info and fragment are dropped
        // too. A URL without a query is returned unchanged, fragment included.
        URI strippedUrl;
        if (url.getQuery() != null) {
            try {
                strippedUrl = createUrl(url.getScheme(), url.getHost(), url.getPort(),
                        url.getPath(), null);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        } else {
            strippedUrl = url;
        }

        return strippedUrl;
    }

    /**
     * Replaces the path in the URL by using the URI constructor method.
     */
    public URI replacePathInUrl(URI url, String newPath) throws URISyntaxException {
        return createUrl(url.getScheme(), url.getHost(), url.getPort(), newPath, url.getQuery());
    }

    /**
     * Replaces the host part of a URL.
     */
    public URI replaceHostInUrl(URI url, String newHost) throws URISyntaxException {
        return createUrl(url.getScheme(), newHost, url.getPort(), url.getPath(), url.getQuery());
    }

    /**
     * Creates an absolute URL with the given port.
     */
    public URI createUrl(String protocol, String host, int port, String path, String query)
        throws URISyntaxException {
        checkArguments(protocol, host, path);

        return createUri(protocol, host, port, path, query);
    }

    /**
     * Replaces the path in the URI by using the URI constructor method.
     */
    public URI replacePathInUri(URI uri, String newPath) throws URISyntaxException {
        // Unlike createUrl this skips checkArguments, so a null scheme or host yields a relative
        // URI.
        return createUri(uri.getScheme(), uri.getHost(), uri.getPort(), newPath, uri.getQuery());
    }

    /**
     * Converts the URI to an ascii one and creates a new URI.
     */
    private URI createUri(String protocol, String host, int port, String path, String query)
        throws URISyntaxException {
        if (path == null) {
            throw new IllegalArgumentException("Path can't be null");
        }

        // The multi-argument constructor quotes characters illegal in each component, and
        // toASCIIString then escapes non-ASCII ones, so the reparsed URI is pure ASCII. A port of
        // -1 leaves the port out.
        return new URI(new URI(protocol, null, host, port, path, query,
                null).toASCIIString());
    }

    private void checkArguments(String protocol, String host, String path) {
        if (protocol == null) {
            throw new IllegalArgumentException("Protocol can't be null");
        } else if (host == null) {
            throw new IllegalArgumentException("Host can't be null");
        } else if (path == null) {
            throw new IllegalArgumentException("Path can't be null");
        }
    }

    /**
     * Parse the contents of the query string into name-value pairs. This function only needs
     * to be used if the keys are not know prior to the parsing of the queries.
     */
    public Map<String, String> parseQueryString(String queryString) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        parseQueryString(queryString, map);
        return map;
    }

    public void parseQueryString(String queryString, Map<String, String> map) {
        // Names and values are taken as is, with no percent-decoding. Empty segments, as in
        // "a=1&&b", are skipped. A segment without '=' maps to "", and a repeated name keeps its
        // last value. A null queryString throws NullPointerException.
        for (int i = 0; i < queryString.length(); ) {
            String name = null;
            String value = null;

            int sep = queryString.indexOf("&", i);
            if (sep < 0) {
                sep = queryString.length();
            }

            if (sep > i) {
                int equals = queryString.indexOf("=", i);
                // A segment starting with '=' has equals == i and is stored whole as a name, so
                // "=x" maps "=x" to "".
                if (equals > i && equals < sep) {
                    name = queryString.substring(i, equals);
                    if (sep > equals) {
                        value = queryString.substring(equals + 1, sep);
                    } else {
                        value = "";
                    }
                } else {
                    name = queryString.substring(i, sep);
                    value = "";
                }

                map.put(name, value);
            }
            if (sep >= 0) {
                i = sep + 1;
            } else {
                i++;
            }
        }
    }

    /**
     * Keys and values are not encoded, and an empty map gives "". Order follows the map's
     * iteration order.
     */
    public String createQueryString(Map<String, String> map) {
        StringBuilder queryString = new StringBuilder();
        String separator = "";

        for (Map.Entry<String, String> entry : map.entrySet()) {
            queryString.append(separator);
            queryString.append(entry.getKey()).append("=").append(entry.getValue());
            separator = "&";
        }
        return queryString.toString();
    }
}
