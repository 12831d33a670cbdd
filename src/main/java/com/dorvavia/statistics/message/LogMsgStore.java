package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsg;

import java.io.IOException;

/**
 * Stores log messages and reads them back.
 */
public interface LogMsgStore {

    public void store(LogMsg message);

    /** The messages after the latest stored one, as they arrive. */
    public LogMsgProvider getMessages();

    /** The messages between start and end inclusive; -1 leaves a bound open. */
    public LogMsgProvider selectMessages(long start, long end) throws IOException;

    public void stop();
}
