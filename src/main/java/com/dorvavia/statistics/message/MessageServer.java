package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsg;

/**
 * Receives log messages from listeners and keeps them in its store.
 */
public interface MessageServer {

    public void addListener(LogMsgListener listener);

    public void store(LogMsg message);

    /** Queues a message for storing; false if it was dropped. */
    public boolean enqueueMessage(LogMsg message);

    public LogMsgStore getMessageStore();

    public boolean isRunning();
}
