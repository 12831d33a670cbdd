/*
 * Reports which analyzers and computers were configured and whether the UDP listener and
 * thin-client socket are running. The name lists are fixed at construction, while the two running
 * flags are asked of the live objects on each call.
 */
package com.dorvavia.statistics.application;

import com.dorvavia.statistics.message.impl.UDPLogMsgListener;
import com.dorvavia.statistics.server.impl.ThinClientServerSocket;

import java.util.List;

/**
 * Exposes monitoring information about the statistics server as an MBean.
 */
public class StatisticsServerMonitorBean implements StatisticsServerMonitorMBean {

    /**
     * The same list instances given to the constructor are kept and returned, so any later change
     * to them shows through.
     */
    private final List<String> analyzerNames;
    private final List<String> computerNames;
    private final UDPLogMsgListener udpLogMessageListener;
    private final ThinClientServerSocket thinServer;

    public StatisticsServerMonitorBean(List<String> analyzerNames,
            List<String> computerNames,
            UDPLogMsgListener udpLogMessageListener,
            ThinClientServerSocket thinServer) {
        this.analyzerNames = analyzerNames;
        this.computerNames = computerNames;
        this.udpLogMessageListener = udpLogMessageListener;
        this.thinServer = thinServer;
    }

    @Override
    public List<String> getConfiguredAnalyzerNames() {
        return analyzerNames;
    }

    @Override
    public List<String> getConfiguredComputerNames() {
        return computerNames;
    }

    @Override
    public boolean isUDPLogMsgListenerRunning() {
        // Asked on each call, so the answer follows the listener's start and stop.
        return udpLogMessageListener.isRunning();
    }

    @Override
    public boolean isServerSocketRunning() {
        return thinServer.isRunning();
    }

}
