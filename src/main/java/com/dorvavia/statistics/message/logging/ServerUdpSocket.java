/*
 * Holds a UDP server's host name and port, defaulting to localhost and 8608. setHost and the copy
 * constructor pass their argument to ConfigUtil.checkNotNullParam, while the port accepts any int
 * without checks.
 */
package com.dorvavia.statistics.message.logging;

import com.dorvavia.config.ConfigUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Formalizes a host-port combination used in server configurations.
 */
@PublicApi
public class ServerUdpSocket {
    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_PORT = 8608;

    private String _host;
    private int _port;

    public ServerUdpSocket() {
        this(DEFAULT_HOST, DEFAULT_PORT);
    }
    
    public ServerUdpSocket(String host, int port) throws IllegalArgumentException {
        setHost(host);
        setPort(port);
    }
    
    /**
     * Copies the fields directly, so the copy takes the source's values without checking them
     * again.
     */
    public ServerUdpSocket(ServerUdpSocket serverUdpSocket) throws IllegalArgumentException {
        ConfigUtil.checkNotNullParam(serverUdpSocket, "serverUdpSocket");
        
        _host = serverUdpSocket._host;
        _port = serverUdpSocket._port;
    }
    
    public String getHost() {
        return _host;
    }

    public void setHost(String host) throws IllegalArgumentException {
        ConfigUtil.checkNotNullParam(host, "host");
        
        _host = host;
    }
    
    public int getPort() {
        return _port;
    }
    
    /**
     * No range check: 0, negative numbers or values above 65535 are stored as given.
     */
    public void setPort(int port) {
        _port = port;
    }
    
    public String toString() {
        return "<host='" + _host + "', port='" + _port + "'>";
    }
}
