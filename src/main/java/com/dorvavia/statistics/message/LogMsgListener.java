package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsgConsumer;

/**
 * Receives log messages from outside (e.g. UDP) and hands them to a consumer while it runs.
 */
public interface LogMsgListener extends Runnable {

    public void setConsumer(LogMsgConsumer consumer);

    public void stop();

    public boolean isRunning();
}
