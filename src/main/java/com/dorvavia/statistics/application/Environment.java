/*
 * Holds where the statistics server listens and keeps its data: host, TCP and UDP ports and a data
 * directory, which default to localhost, 8609, 8608 and "statistics". The package-level setUdp and
 * setTcp take ports and host from socket settings. Once the host is something other than
 * localhost, they refuse to change it to a different host. A relative data directory is resolved
 * against the data base directory, or against the default base directory when that is unset.
 * equals and hashCode compare only the host and the two ports.
 */
package com.dorvavia.statistics.application;

import com.dorvavia.statistics.thinclient.ServerUrl;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;

@PublicApi
public class Environment {
    public static final String DEFAULT_HOST = "localhost";

    public static final int DEFAULT_UDP_PORT = 8608;

    public static final int DEFAULT_TCP_PORT = 8609;

    public static final File DEFAULT_DATA_DIRECTORY = new File("statistics");

    private String host = DEFAULT_HOST;

    private int tcpPort = DEFAULT_TCP_PORT;

    private int udpPort = DEFAULT_UDP_PORT;

    private File dataDirectory = DEFAULT_DATA_DIRECTORY;
    
    /**
     * Base for resolving a relative data directory; when it is set, it takes precedence over
     * defaultDataBaseDirectory.
     */
    private File dataBaseDirectory;
    
    private File defaultDataBaseDirectory;

    public Environment() {
    }
    
    public Environment(Environment org) {
        host = org.host;
        tcpPort = org.tcpPort;
        udpPort = org.udpPort;
        dataDirectory = org.dataDirectory;
        dataBaseDirectory = org.dataBaseDirectory;
        // The copy shares the same File objects as the original, including both base directories.
        assignDefaultDataBaseDirectory(org.defaultDataBaseDirectory);
    }
    
    public void setDataBaseDirectory(File dataBaseDirectory) {
        this.dataBaseDirectory = dataBaseDirectory;
    }

    /**
     * Returns unchanged when udp or its port is null. The port must be digits only, so "8700" is
     * accepted while "87a" or "-1" throws. The port is stored before the host check, so a rejected
     * host still leaves the new port in place.
     */
    void setUdp(LegacyServerUdpSocket udp) {
        if (udp == null || udp.getPort() == null) {
            return;
        }
        
        if (!udp.getPort().matches("[0-9]+")) {
            throw new IllegalArgumentException(udp.getPort() + " is not a valid port");
        }
        
        udpPort = Integer.parseInt(udp.getPort());
        
        if (udp.getHost() != null) {
            // A host other than the default may only be replaced by the same host.
            if (!DEFAULT_HOST.equals(host) && !getStatisticsServerHost().equals(udp.getHost())) {
                throw new IllegalArgumentException("Invalid host configuration, previously configured as " + host + " but now wants to be " + udp.getHost());                 
            }
            
            host = udp.getHost();
        }
    }

    void setTcp(ServerUrl tcp) {
        if (tcp == null || tcp.getUrl() == null) {
            return;
        }

        // As in setUdp, the port is stored before the host check runs.
        tcpPort = tcp.getPort();
        
        if (tcp.getHost() != null)
        {
            if (!DEFAULT_HOST.equals(host) && !host.equals(tcp.getHost()))
            {
                throw new IllegalArgumentException("Invalid host configuration, previously configured as " + host + " but now wants to be " + tcp.getHost());                 
            }
            
            host = tcp.getHost();
        }
    }
    
    public void assignDefaultDataBaseDirectory(File defaultDataBaseDirectory) {
        this.defaultDataBaseDirectory = defaultDataBaseDirectory;
    }

    public void setDataDirectory(File dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public File getDataDirectory() {
        return dataDirectory;
    }
    
    /**
     * May return null when the data directory is null, or when it is relative and neither base
     * directory is set.
     */
    public File getDataDirectoryAbsolute() {
        return calculateRelativeToBaseDir(dataDirectory);
    }

    public File getDataBaseDirectory() {
        return dataBaseDirectory;
    }
    
    public File getDefaultDataBaseDirectory() {
        return defaultDataBaseDirectory;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    public String getStatisticsServerHost() {
        return host;
    }

    public void setStatisticsServerHost(String host) {
        this.host = host;
    }

    @Override
    public String toString() {
        return "(host = " + host + ", tcp = " + tcpPort + ", upd = "
                + udpPort + ")";
    }
    
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so the directories play no part in either.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((host == null) ? 0 : host.hashCode());
        result = prime * result + tcpPort;
        result = prime * result + udpPort;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because the exact classes are compared, an instance of a subclass never equals a plain
        // Environment.
        if (getClass() != obj.getClass())
            return false;
        final Environment other = (Environment) obj;
        if (host == null) {
            if (other.host != null)
                return false;
        } else if (!host.equals(other.host))
            return false;
        if (tcpPort != other.tcpPort)
            return false;
        if (udpPort != other.udpPort)
            return false;
        return true;
    }

    /**
     * Absolute directories are returned unchanged. With base "/opt/app", the relative "statistics"
     * becomes "/opt/app/statistics". When neither base is set, the result is null.
     */
    File calculateRelativeToBaseDir(File dir) {
        if (null == dir) {
            return null;
        } else if (dir.isAbsolute()){
            return dir;
        } else if (null == dataBaseDirectory) {
            if (defaultDataBaseDirectory == null) {
                return null;
            } else {
                return new File(defaultDataBaseDirectory, dir.getPath());
            }
        } else {
            return new File(dataBaseDirectory, dir.getPath());
        }
    }
    
}
