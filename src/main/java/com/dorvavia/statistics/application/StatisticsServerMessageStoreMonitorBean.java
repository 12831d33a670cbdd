/*
 * Adapts a LogMsgFileStore to the message-store monitor interface. Each getter reads the store at
 * call time, so queue size and the received, dropped and processed counters are current values,
 * not snapshots taken at construction.
 */
package com.dorvavia.statistics.application;

import com.dorvavia.statistics.message.impl.LogMsgFileStore;

import java.io.File;

public class StatisticsServerMessageStoreMonitorBean implements StatisticsServerMessageStoreMonitorMBean {
    /**
     * The store that doInit built; it is read here, never started or stopped.
     */
    private final LogMsgFileStore logMessageStore;


    public StatisticsServerMessageStoreMonitorBean(LogMsgFileStore logMessageStore) {
        this.logMessageStore = logMessageStore;
    }


    @Override
    public File getLogDirectory() {
        return logMessageStore.getLogDir();
    }

    @Override
    public int getQueueSize() {
        return logMessageStore.getQueueSize();
    }

    @Override
    public int getMaxQueueSize() {
        return logMessageStore.getMaxQueueSize();
    }

    @Override
    public long getNumberOfMessagesReceived() {
        return logMessageStore.getNumberOfMessagesReceived();
    }

    @Override
    public long getNumberOfMessagesDropped() {
        return logMessageStore.getNumberOfMessagesDropped();
    }

    @Override
    public long getNumberOfMessagesProcessed() {
        return logMessageStore.getNumberOfMessagesProcessed();
    }

    @Override
    public boolean isRunning() {
        return logMessageStore.isRunning();
    }

}
