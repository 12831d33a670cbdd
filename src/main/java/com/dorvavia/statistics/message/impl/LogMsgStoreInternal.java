package com.dorvavia.statistics.message.impl;

import com.dorvavia.statistics.message.LogMsgProvider;

/**
 * Interface for objects that can be used as underlying storage
 * of log messages. Internal to the package.
 */
public interface LogMsgStoreInternal 
{
    /**
     * Gets log messages from the store
     */
    LogMsgProvider getMessages();
    
    /**
     * Implementations in this package declare no checked exceptions here.
     */
    void start();

    void stop();
}
