package com.dorvavia.statistics.application;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * The bean statistics/serverUdpSocket as the server reads it: host and port (host, port) as
 * text, the same properties that the client's ServerUdpSocket reads with an int port.
 */
@PublicApi
public class LegacyServerUdpSocket {
    private String host;
    private String port;

    public LegacyServerUdpSocket() {
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String toString() {
        return "<host='" + host + "', port='" + port + "'>";
    }
}
