package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsg;

/**
 * A source of log messages in time order.
 */
public interface LogMsgProvider {

    /** The next message, or null if none can be read now. */
    public LogMsg getMsg();

    /** False once the provider has ended. */
    public boolean moreMessages();

    public void stop();
}
