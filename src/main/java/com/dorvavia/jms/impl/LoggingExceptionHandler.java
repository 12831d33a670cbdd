/*
 * Tracks failed JMS deliveries by message id so they can be retried with a growing delay and given
 * up after a limit. A caller brackets each delivery with begin(), then calls commit() on success
 * or abort() on failure. begin() looks the id up in a shared synchronized map, counts the attempt
 * and sleeps on redelivery. abort() either parks the holder in the map for the next attempt or,
 * past the limit or on an internal error, removes it, logs it and counts a failure.
 */
package com.dorvavia.jms.impl;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Message;

/**
 * Tries to recover from an exception wile receiving a message. The resolver tries to redeliver
 * a message max sent times before it gives up.
 */
public class LoggingExceptionHandler implements ExceptionHandler, LoggingExceptionHandlerMBean {
	private static final String CLASS = LoggingExceptionHandler.class.getName(); //NOPMD
	private static final Logger logger = Logger.getLogger(CLASS); //NOPMD
	/**
	 * Milliseconds per second, converting the back-off computed in begin() for Thread.sleep.
	 */
	protected static final int SECOND = 1000;

	/**
	 * Attempt limit checked in abort(): once a holder's sent count reaches it, the message is
	 * given up.
	 */
	protected int maxSent=10;
	/**
	 * Seconds of back-off per attempt; begin() sleeps sleepFactor times the attempt count.
	 */
	protected int sleepFactor=2;
	/**
	 * Holders of messages awaiting redelivery, keyed by JMS message id; abort() adds entries and
	 * commit() removes them.
	 */
	protected Map redeliveredMessages = Collections.synchronizedMap(new HashMap());
	protected int redeliveredMessagesCount;
	protected int failedRedeliveredMessagesCount;
	protected String name;

	public LoggingExceptionHandler(ConfigRead config) throws ConfigReadException {
		name = config.getString("name");
	}

	public String getName() {
		return name;
	}

	public int getRedeliveredMessagesCount() {
		return redeliveredMessagesCount;
	}

	public int getFailedRedeliveredMessagesCount() {
		return failedRedeliveredMessagesCount;
	}

	public int getCurrentUndeliveredMessagesCount() {
		return redeliveredMessages.size();
	}

	public Holder begin(Message message) {
		HolderImpl holder = null;
		try {
			boolean trace = logger.isLoggable(Level.FINER);
			if(trace)
			{
				logger.entering(CLASS,"begin",message);
			}
			// A holder found in the map means this id failed before, so the message counts as
			// redelivered whatever the broker's flag says, and its sent count carries over.
			String id = message.getJMSMessageID();
			boolean redelivered = message.getJMSRedelivered();
			holder = (HolderImpl)redeliveredMessages.get(id);
			if(holder == null)
			{
				holder = new HolderImpl();
				holder.id = id;
			}else{
				redelivered=true;
				redeliveredMessagesCount++;
			}

			holder.redelivered = redelivered;
			holder.message = message;
			if(trace)
			{
				logger.logp(Level.FINER,CLASS,"begin","Returning handler "+holder);
			}

			// Example: with sleepFactor 2, a third attempt has sent 3 and sleeps 6 seconds; a
			// first delivery that the broker flags as redelivered sleeps 2 seconds.
			holder.sent++;
			if(redelivered)
			{
				long sleep = sleepFactor * holder.sent;
				logger.logp(Level.FINE,CLASS,"begin","Message redelivered sleeping for "+sleep+" seconds");
				Thread.sleep(sleep * SECOND);
			}
		}catch(Throwable t)
		{
			// Any failure, including an interrupted sleep, is stored on the holder so that the
			// next abort() gives up on the message at once.
			try{
				logger.logp(Level.SEVERE,CLASS,"begin","Unexpected exception during begin of JMS reception of message "+message+" holder="+holder,t);
				if(holder == null)
				{
					holder = new HolderImpl();
				}
				holder.exception = t;
			}catch(Throwable severe){
				System.err.println("LoggingEventExceptionHandler ERROR: Mayday! Could not handle exception in exception handing " + severe);
				severe.printStackTrace();
			}
		}finally{
			try{
				logger.exiting(CLASS,"begin",holder);        	
			}catch(Throwable ignored){}
		}
		return holder;
	}

	public void commit(Holder holder) {
		HolderImpl h = getHolderImpl(holder);

		try{
			boolean trace = logger.isLoggable(Level.FINER);
			if(trace)
			{
				logger.entering(CLASS,"commit",holder);
			}
			// Holders made by getHolderImpl for invalid input have sent 0 and are never in the
			// map.
			if(h.sent != 0)
			{
				if(trace)
				{
					logger.logp(Level.FINER,CLASS,"commit","Commiting, removing holder "+holder);                    
				}
				redeliveredMessages.remove(h.id);
			}
		}catch(Throwable t)
		{
			h.exception = t;
		}finally{
			try{
				logger.exiting(CLASS,"commit");
			}catch(Throwable ignore){}
		}
	}

	public boolean abort(Holder holder) {
		boolean handled = false;
		try{
			boolean trace = logger.isLoggable(Level.FINER);
			if(trace)
			{
				logger.entering(CLASS,"abort",holder);
			}
			HolderImpl h = getHolderImpl(holder);
			boolean hasException = h.exception != null;
			// With maxSent 10, the tenth attempt brings sent to 10 and ends retries.
			boolean reachedMax = h.sent >= maxSent;

			if(hasException || reachedMax)
			{
				if(trace)
				{
					logger.logp(Level.FINER,CLASS,"abort","Aborting reception, reached max="+reachedMax+" holder="+h);
				}
				handled = true;
				commit(h);
				logAbort(h);
				failedRedeliveredMessagesCount++;
			}else{
				if(trace)
				{
					logger.logp(Level.FINER,CLASS,"abort","Don't abort reception holder="+h);
				}
				// The message reference is dropped, so the parked holder keeps only the id and
				// counters until the next begin().
				h.message = null;
				redeliveredMessages.put(h.id,h);
			}
		}catch (Throwable t) {
			// An unexpected failure counts as handled, so the caller does not rethrow.
			handled = true;
			try{
				logger.logp(Level.SEVERE,CLASS,"abort","Aborting. Unexpected exception during abort of JMS reception of holder="+holder,t);
			}catch(Throwable severe){
				System.err.println("LoggingEventExceptionHandler ERROR: Mayday! Could not handle exception in exception handing " + severe);
				severe.printStackTrace();
			}
		}finally{
			try{
				logger.exiting(CLASS,"abort",new Boolean(handled));
			}catch(Throwable ignore){}
		}
		return handled;
	}

	protected void logAbort(HolderImpl holder) {
		String reason = " message resent to many times ";
		if(holder.exception != null)
		{
			reason=" internal error in handler ";
		}
		logger.logp(Level.SEVERE,"CLASS","abort","Could not deliver message to destination "+reason+": "+holder,holder.exception);
	}

	/**
	 * Null or foreign holders become a fresh holder carrying an exception, so abort() treats them
	 * as unrecoverable.
	 */
	protected HolderImpl getHolderImpl(Holder holder) {
		HolderImpl h = null;
		if(holder == null || !(holder instanceof HolderImpl))
		{
			h = new HolderImpl();
			h.exception = new Exception("Received a non valid holder "+holder);
		}else
		{
			h = (HolderImpl)holder;
		}
		return h;
	}

	public static class HolderImpl extends Holder {
		public boolean redelivered;
		public int sent;
		public String id;
		public Message message;
		public Throwable exception;

		public String toString() {
			StringBuffer buff = new StringBuffer("HolderImpl{");
			if(exception != null)
			{
				buff.append("Exception=").append(exception).append(";");
			}
			buff.append("id=").append(id).append(";");
			buff.append("redelivered=").append(redelivered).append(";");
			buff.append("sent=").append(sent).append(";");
			buff.append("message=").append(message).append("}");
			return buff.toString();
		}

	}    
}
