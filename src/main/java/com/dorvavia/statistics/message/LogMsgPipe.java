/*
 * Moves messages from a provider to a consumer in a loop until stop clears the running flag, the
 * provider reports it has ended, or the thread is interrupted. When no message is ready but more
 * may come, it sleeps between polls. A runtime failure in the consumer is logged and the loop goes
 * on with the next message.
 */
package com.dorvavia.statistics.message;

import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgConsumer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Feeds every message of a provider to a consumer until stopped or the provider ends. Run it in
 * its own thread.
 */
public class LogMsgPipe implements Runnable {
    protected static final String CLASS = LogMsgPipe.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /** Wait between polls when the provider has nothing to read. */
    protected static final long POLL_INTERVAL = 200;

    protected LogMsgProvider provider;
    protected LogMsgConsumer consumer;
    /**
     * Volatile so that a stop called from another thread is seen by the loop; it starts true, so
     * isRunning reports true even before run begins.
     */
    protected volatile boolean running = true;

    public LogMsgPipe(LogMsgProvider provider, LogMsgConsumer consumer) {
        this.provider = provider;
        this.consumer = consumer;
    }

    public void run() {
        try {
            while (running) {
                LogMsg msg = provider.getMsg();
                if (msg != null) {
                    try {
                        consumer.message(msg);
                    } catch (RuntimeException e) {
                        logger.logp(Level.WARNING, CLASS, "run", "Consumer failed on " + msg, e);
                    }
                } else if (!provider.moreMessages()) {
                    break;
                } else {
                    Thread.sleep(POLL_INTERVAL);
                }
            }
        } catch (InterruptedException e) {
            logger.logp(Level.FINE, CLASS, "run", "Interrupted", e);
        } finally {
            // Cleared on every exit path, so isRunning turns false once the loop ends.
            running = false;
        }
    }

    public void stop() {
        running = false;
        provider.stop();
    }

    public boolean isRunning() {
        return running;
    }
}
