/*
 * Runs a manager that, in server mode, pulls log messages from a message server's store on a
 * background thread and feeds them back into itself. start opens the reader before postInit and
 * the generic start, stop halts the message pipe before the generic shutdown, and isRunning also
 * requires a live reader thread and a provider with messages left.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.statistics.message.LogMsgPipe;
import com.dorvavia.statistics.message.LogMsgProvider;
import com.dorvavia.statistics.message.LogMsgStore;
import com.dorvavia.statistics.message.MessageServer;

import java.io.IOException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A manager that reads all messages from a supplied message server
 * and feeds them to itself through a log message pipe.
 */
public class ManagerBaseImpl extends ManagerGeneric
{
    protected static final String CLASS = ManagerBaseImpl.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * May be null; start then skips reading messages entirely.
     */
    MessageServer messageServer;
    /**
     * Set only by startReadingFromMessageServer, as are the thread and provider; they stay null
     * until then, which isRunning reports as not running.
     */
    LogMsgPipe messageFeed;
    Thread messageThread;
    LogMsgProvider provider;

    public ManagerBaseImpl(MessageServer messageServer,
            ManagerConfig config,
            String storageDirectory)
    {
        super(config, storageDirectory);
        this.messageServer = messageServer;
    }

    public ManagerBaseImpl (MessageServer messageServer,
            Calendar calendar, String storageDirectory)
    {
        super(calendar, storageDirectory);
        this.messageServer = messageServer;
    }

    /**
     * Starts listening on the message server, and does other
     * startup/initialization.
     */
    public void start()
    {
        if (isServer()) {
            if (messageServer != null) {
                startReadingFromMessageServer (messageServer);
            }

            // Perform post-initialization after subscribing to
            // the message feed and before the generic start.

            postInit();
        }

        super.start();
    }

    public void startReadingFromMessageServer(MessageServer messageServer)
    {
        LogMsgStore store = messageServer.getMessageStore();

        provider = null;

        // When a safe save time exists, reading resumes from its start time rather than from the
        // store's beginning; if that selection fails or returns null, the store's full message
        // list is used instead.
        if (lastSavedSafeTimeAllSaved != null) {
            try {
                provider =
                    store.selectMessages(lastSavedSafeTimeAllSaved.getStartTime(),
                    -1);
            }
            catch (IOException e) {
                logger.logp(Level.FINE, CLASS,
                        "startReadingFromMessageServer",
                        "Could not get log msg provider with start time " +
                        lastSavedSafeTimeAllSaved.getStartTime(), e);
            }
        }

        if (provider == null) {
            provider = store.getMessages();
        }

        // The pipe pushes messages from the provider into this manager on its own named thread, so
        // start returns without waiting for the stream to be read.
        messageFeed = new LogMsgPipe(provider, this);
        messageThread = new DorvaviaThread(messageFeed, "Log message reader");
        messageThread.start();
    }

    public void stop()
    {
        // The feed is stopped before the generic shutdown runs; it is null when reading never
        // started.
        if (messageFeed != null) {
            messageFeed.stop();
        }
        super.stop();
    }

    public boolean isRunning()
    {
        // Example: once the provider has no more messages, this reports false even while the
        // generic manager runs; a manager that never read in server mode also reports false, since
        // its thread is null.
        boolean messageThreadIsAlive = (messageThread != null &&
                messageThread.isAlive());
        boolean providerHasMoreMessages = provider != null &&
            provider.moreMessages();

        return super.isRunning()
                && messageThreadIsAlive
                && providerHasMoreMessages;
    }
}
