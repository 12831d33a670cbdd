package com.dorvavia.statistics.message.logging;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * <p>
 * LogMsgConsumer is the interface for those modules that receive logging
 * objects
 * </p>
 */
@PublicApi
public interface LogMsgConsumer
{
    /**
     * method is passed an instance of a Log Message
     */
    public void message (LogMsg msg);
}
