/*
 * Adapts a ManagerImpl to the manager monitor interface, asking the wrapped manager on every call,
 * so each value reflects its state at that moment.
 */
package com.dorvavia.statistics.application;

import com.dorvavia.statistics.server.impl.ManagerImpl;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class StatisticsServerManagerMonitorBean implements StatisticsServerManagerMonitorMBean {
    private final ManagerImpl manager;

    public StatisticsServerManagerMonitorBean(ManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public File getStorageDirectory() {
        return manager.getStorageDirectory();
    }

    @Override
    public List<String> getConfiguredAnalyzerNames() {
        // Arrays.asList gives a fixed-size list view over the array the manager returns.
        return Arrays.asList(manager.getAnalyzerNames());
    }

    @Override
    public boolean isRunning() {
        return manager.isRunning();
    }
}
