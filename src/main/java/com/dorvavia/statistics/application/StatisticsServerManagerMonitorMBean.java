/*
 * Declares the read-only management view of the statistics manager: storage directory, analyzer
 * names and running state.
 */
package com.dorvavia.statistics.application;

import java.io.File;
import java.util.List;

public interface StatisticsServerManagerMonitorMBean {

    public abstract File getStorageDirectory();

    public abstract List<String> getConfiguredAnalyzerNames();

    public abstract boolean isRunning();

}
