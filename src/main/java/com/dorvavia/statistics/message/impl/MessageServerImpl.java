/*
 * Connects log message listeners to a LogMsgFileStore. Each listener gets this server as its
 * consumer, and store, message and enqueueMessage all forward straight to the store. start and
 * stop only change the running flag, and stop also stops each listener. The store is never started
 * or stopped here.
 */
package com.dorvavia.statistics.message.impl;

import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.pear.Startable;
import com.dorvavia.statistics.message.LogMsgListener;
import com.dorvavia.statistics.message.LogMsgStore;
import com.dorvavia.statistics.message.MessageServer;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgConsumer;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Message server implementation. Uses log message listeners to listen
 * for incoming messages and passes them to the log message store,
 * if there is one.
 *
 */
public class MessageServerImpl implements MessageServer, LogMsgConsumer, Startable
{
	protected static final String CLASS = MessageServerImpl.class.getName();

	protected static final Logger logger = Logger.getLogger(CLASS);

	String name;
	boolean isRunning;

	/**
	 * The message store, may be null
	 */
	LogMsgFileStore store;

	Collection<LogMsgListener> listeners = new LinkedList<LogMsgListener>();

	/**
	 * Unlike addListener, this also runs the listener on its own daemon thread named after its
	 * class, so that thread does not keep the JVM alive.
	 */
	protected void setUpListener(LogMsgListener listener)
	{
		listener.setConsumer(this);
		listeners.add(listener);

		Thread listenerThread = new DorvaviaThread(listener, listener.getClass().getName());
		listenerThread.setDaemon(true);
		listenerThread.start();
	}

	public MessageServerImpl(LogMsgFileStore logMessageFileStore)
	{
		this.store = logMessageFileStore;
	}

	/**
	 * Registers the listener and makes this server its consumer, but starts no thread for it.
	 */
	public void addListener(LogMsgListener listener)
	{
		logger.logp(Level.CONFIG, CLASS, "processModules", "Adding listener", new Object[] {listener});
		listeners.add(listener);
		listener.setConsumer(this);
	}

	/**
	 * Only sets the running flag; it does not start the store or any listener.
	 */
	public void start() throws IOException
	{
		logger.logp(Level.INFO, CLASS, "start", "Starting");
		isRunning = true;
	}

	public void store(LogMsg message)
	{
		if(logger.isLoggable(Level.FINEST))
			logger.entering(CLASS, "store", new Object[] {message});

		try
		{
			store.store(message);
		} finally {
			if(logger.isLoggable(Level.FINEST))
				logger.exiting(CLASS, "store");
		}
	}

	public void message(LogMsg message)
	{
		store.message(message);
	}

	public boolean enqueueMessage(LogMsg message)
	{
		return store.enqueueMessage(message);
	}

	public LogMsgStore getMessageStore()
	{
		return store;
	}

	/**
	 * Clears the flag and stops every registered listener; the store is left untouched.
	 */
	public void stop()
	{
		isRunning = false;

		Iterator<LogMsgListener> listeners = this.listeners.iterator();

		while(listeners.hasNext())
		{
			LogMsgListener listener = listeners.next();
			listener.stop();
		}
	}

	public boolean isRunning()
	{
		boolean isRunning = this.isRunning;

		Iterator<LogMsgListener> listeners = this.listeners.iterator();

		// Because listenerRunning starts from the flag, the result always equals the flag; each
		// listener's isRunning is still called, but it cannot change the outcome.
		boolean listenerRunning = isRunning;

		while(listeners.hasNext())
		{
			LogMsgListener listener = listeners.next();

			boolean thisListenerIsRunning = listener.isRunning();

			listenerRunning = listenerRunning || thisListenerIsRunning;
		}
		
		return isRunning && listenerRunning;
	}

}
