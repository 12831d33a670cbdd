/*
 * Declares the read-only management view of the message store: directory, queue sizes, message
 * counters and running state.
 */
package com.dorvavia.statistics.application;

import java.io.File;

public interface StatisticsServerMessageStoreMonitorMBean {

    File getLogDirectory();


    int getQueueSize();

    int getMaxQueueSize();

    long getNumberOfMessagesReceived();

    long getNumberOfMessagesDropped();

    long getNumberOfMessagesProcessed();

    boolean isRunning();

}
