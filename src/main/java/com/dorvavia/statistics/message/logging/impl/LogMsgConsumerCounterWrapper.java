/*
 * Decorates another LogMsgConsumer, passing each message through and recording the message count
 * and the last message. All of this happens under one private lock, so readers see consistent
 * values.
 */
package com.dorvavia.statistics.message.logging.impl;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgConsumer;

/**
 * Counts the total number of sent log messages.
 */
public class LogMsgConsumerCounterWrapper implements LogMsgConsumer {
    
    private final LogMsgConsumer _wrapped;

    private long _totalSentLogMessages = 0;

    private LogMsg _lastLogMessage = null;

    private Object [] _mutex = new Object[] {};

    public LogMsgConsumerCounterWrapper(LogMsgConsumer wrapped) {
        _wrapped = wrapped;
    }

    public void message(LogMsg message) {
        synchronized (_mutex) {
            _wrapped.message(message);

            _lastLogMessage = message;
            // A message is counted only after the wrapped consumer returns; if that consumer
            // throws, neither the count nor the last message changes.
            ++_totalSentLogMessages;
        }
    }

    public long getTotalSentLogMessages() {
        synchronized (_mutex) {
            return _totalSentLogMessages;
        }
    }

    public String getLastLogMsg() {
        synchronized (_mutex) {
            if (null == _lastLogMessage) {
                return "<no log msg>";
            }
            return _lastLogMessage.toString();
        }
    }

}
