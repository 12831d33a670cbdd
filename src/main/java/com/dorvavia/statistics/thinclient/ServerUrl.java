package com.dorvavia.statistics.thinclient;

import com.dorvavia.config.ConfigUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * A server URL object that is used within the thin manager library.
 *
 * Objects instantiated from this class are mutable.
 *
 */
@PublicApi
public abstract class ServerUrl implements Cloneable {

    private URI uri = null;

    /**
     * Validates at once, so a constructed instance always holds a parsed URI.
     */
    protected ServerUrl(String url) throws IllegalArgumentException {
        setUrl(url);
    }

    /**
     *
     * @return the url to the server. Will match the input format if the input format was valid.
     */
    public String getUrl() {
        return uri.toString();
    }

    /**
     *
     * @param url the url to the server.
     *
     * The url can be on the following formats:
     *
     * http://[host]:[port]
     * tcp://[host]:[port]
     * http://[host]:[port]/
     * http://[host]
     * tcp://[host]
     */
    public void setUrl(String url) throws IllegalArgumentException {
        ConfigUtil.checkNotNullParam(url, "url");

        try {
            uri = new URI(url);
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme)) {
                try {
                    new URL(url);
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException("The http URL must be well formed");
                }
            } else if ("tcp".equalsIgnoreCase(scheme)) {
                if (uri.getPath() != null && !"".equals(uri.getPath())) {
                    throw new IllegalArgumentException("No path is allowed in tcp uri's, path was: " + uri.getPath());
                }

                if (uri.getHost() == null || "".equals(uri.getHost())) {
                    throw new IllegalArgumentException("There must be a host specified, the host was: " + uri.getHost());
                }
            } else {
                throw new IllegalArgumentException("The protocol must be tcp or http");
            }

            // Rejects opaque forms such as "http:host", whose scheme-specific part lacks the
            // leading "//".
            if (uri.getSchemeSpecificPart() == null || !uri.getSchemeSpecificPart().startsWith("//")) {
                throw new IllegalArgumentException("The format of the URI is  not supported. See javadoc for supported formats");
            }

        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("The URL must be well formed");
        }
    }

    /**
     *
     * @return the protocol.
     */
    public String getProtocol() {
        return uri.getScheme();
    }

    /**
     *
     * @return a DNS name or an IP address.
     */
    public String getHost() {
        return uri.getHost();
    }

    /**
     * Returns -1 when the URL names no port, as java.net.URI does.
     */
    public int getPort() {
        return uri.getPort();
    }

    /**
     * Gives the copy its own URI, parsed from the same string.
     */
    public Object clone() throws CloneNotSupportedException {
        ServerUrl clone = (ServerUrl)super.clone();
        try {
            clone.uri = new URI(uri.toString());
            return clone;
        } catch (URISyntaxException e) {
            throw new RuntimeException("This is a bug.", e);
        }
    }

    public String toString() {
        return "<url = '" + getUrl() + "'>";
    }

}
