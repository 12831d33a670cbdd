/*
 * Declares the read-only management view of configured artifact names and network input state.
 */
package com.dorvavia.statistics.application;

import java.util.List;

public interface StatisticsServerMonitorMBean {

    List<String> getConfiguredAnalyzerNames();

    List<String> getConfiguredComputerNames();

    boolean isUDPLogMsgListenerRunning();

    boolean isServerSocketRunning();

}
