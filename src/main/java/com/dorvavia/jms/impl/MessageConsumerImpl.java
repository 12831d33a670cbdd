/*
 * Receives messages from a JNDI-found topic or queue and hands them to a listener, to a background
 * polling thread, or leaves them for receive() calls. start() builds a durable or plain topic
 * subscriber or a queue receiver with the service's selector. It wraps the listener so that
 * failures go through the service's exception handler, and it starts the connection last. stop()
 * tears down in the opposite order and can remove a durable subscription. Client and subscription
 * ids must be set before the connection exists.
 */
package com.dorvavia.jms.impl;

import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.jms.MessageConsumer;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Consumes one or more topics or queues from a JNDI conforming registry
 * 
 */
public class MessageConsumerImpl extends ChannelImpl implements MessageConsumer {
	private static final String CLASS = MessageConsumerImpl.class.getName(); //NOPMD
	private static final Logger logger = Logger.getLogger(CLASS); //NOPMD
	/**
	 * Passed as noLocal, so messages published on this consumer's own connection are still
	 * delivered.
	 */
	private static final boolean LOCAL = false;

	protected MessageListener listener;
	protected javax.jms.MessageConsumer consumer;
	protected DelegatingListener delegatingListener;
	protected Poller poller;
	protected String subscriptionId;
	protected boolean unsubscribe=false;

	public MessageConsumerImpl(JMSServiceImpl service) {
		super(service);
	}

	///////////////////////////////////////////
	// Actions on pear or on JNDI connections
	///////////////////////////////////////////

	public void setClientId(String clientId) throws IllegalStateException {
		if(connection == null)
		{
			this.clientId = clientId;
		}else{
			throw new IllegalStateException("Channel is already started");
		}
	}

	public void start() throws JMSException {

		//Setup the JNDI connection & sessions
		super.start();

		//Set useful level for jms consumer
		if(subscriptionId == null)
		{
			// Falls back to the service's id only when none was set before start().
			subscriptionId = service.getSubscriptionId();
		}

		consumer = createConsumer();

		//Attach the delegate listener so that we get
		//the exception handling all set        
		delegatingListener = new DelegatingListener(service.getExceptionHandler());

		// Polling takes precedence over a listener; with neither, messages wait for
		// receive(timeout).
		if(service.isPollSubscriber())
		{
			logger.fine("Setting up a polling subscriber");

			//Use a pollin subscriber (= receiver actually 
			// in a JMS context, but as we are a listener
			// we emulate it)
			poller = new Poller(service.getPollingInterval());

			new DorvaviaThread("Poller Thread")
			{
				public void run()
				{
					poller.receive();
				}
			}.start();

			// Waits one second after launching the thread before the connection is started; an
			// interrupt only ends the wait early.
			try
			{
				Thread.sleep(1000);
			}catch(InterruptedException ignore){};

		}else if(listener != null)
		{
			// A listener set after start() is never attached in this mode, because the check
			// happens only here.
			logger.finer("Setting up a listening subscriber");

			//Connect the delegate class to the external listener
			consumer.setMessageListener(delegatingListener);

		}else
		{
			//No listener just let user do a receive() on the consumer
			logger.finer("No listener set; use receive to get messages");
		}
		//Start the connection last
		connection.start();
	}

	public void stop() throws JMSException {

		// The poller's loop flag is cleared first, then the connection is stopped, the consumer
		// closed and the thread interrupted; the durable subscription is removed only after its
		// subscriber is closed.
		if(poller != null)
		{
			poller.stop();
		}

		//Stopp the connection
		if(connection != null)
		{
			logger.finer("Stopping connection");
			try
			{
				connection.stop();
			}catch(JMSException ignore){}
		}

		//Close the durable subscription, this must be done, if 
		// not only the connection is cut, but the messages starts
		// to build up on the server, even if noone is listen to 
		// them.
		if(consumer != null)
		{
			logger.finer("Closing consumer");
			try
			{
				consumer.close();
			}catch(JMSException ignore){
			}	finally
			{
				consumer = null;
			}
		}

		if(poller != null)
		{
			poller.destroy();
			poller=null;
		}

		//Remove the durable subscription if an unsubscribe was requested
		if(unsubscribe && subscriptionId != null && service.isTopic())
		{
			// Reached only after unsubscribe(); the flag is reset so that a later stop() does not
			// repeat the removal.
			logger.finer("Unsubscribing from subscriptionId "+subscriptionId);
			((TopicSession)getSession()).unsubscribe(subscriptionId);
			unsubscribe=false;
		}
		super.stop();
	}

	///////////////////////////////////////////
	// Actions after connection but / jndi
	///////////////////////////////////////////

	public void setSubscriptionId(String subscriptionId) throws IllegalStateException {
		// Must be set before start(), since createConsumer names the durable subscription with it.
		if(connection == null)
		{
			this.subscriptionId = subscriptionId;
		}else{
			throw new IllegalStateException("Consumer already started");
		}
	}

	public void setMessageListener(MessageListener listener) throws JMSException {
		this.listener = listener;
	}

	public void unsubscribe() throws JMSException {
		unsubscribe=true;
		stop();
	}

	public Message receive(long timeout) throws JMSException
	{
		// Null before start() and after stop(), which closes and clears the consumer.
		if(consumer != null)
		{
			return consumer.receive(timeout);
		}else
		{
			throw new javax.jms.IllegalStateException("No jms consumer, was this consumer ever started");
		}
	}

	protected javax.jms.MessageConsumer createConsumer() throws JMSException
	{
		javax.jms.MessageConsumer cons = null;
		String selector = service.getSelector();

		Object o;
		if(service.isTopic())
		{
			if(service.isDurable())
			{
				logger.logp(Level.FINER,CLASS,"createConsumer","creating a durable subscription for "+subscriptionId);
				o = ((TopicSession)session).createDurableSubscriber((Topic)destination,subscriptionId,selector,LOCAL);
			}else
			{
				o = ((TopicSession)session).createSubscriber((Topic)destination,selector,LOCAL);
			}
		}else{
			o = ((QueueSession)session).createReceiver((Queue)destination,selector);
		}
		return (javax.jms.MessageConsumer)o;
	}

	///////////////////////////////////////////
	// Connection Methods
	///////////////////////////////////////////

	protected Connection getConnection(Context ctx) throws JMSException, NamingException
	{
		// Durable subscribers need a connection bound to clientId, which JMS uses to identify
		// their subscription.
		if(service.isDurable())
		{
			return service.getDurableConnection(ctx,clientId);
		}else{
			return service.getConnection(ctx);
		}
	}

	///////////////////////////////////////////
	// Helper classes
	///////////////////////////////////////////

	/**
	 * Helper class to handle the exception.
	 */
	class DelegatingListener implements MessageListener
	{
		ExceptionHandler exceptionHandler;

		DelegatingListener(ExceptionHandler handler)
		{
			// Without a handler, abort() never handles a failure, so listener exceptions are
			// always rethrown.
			if(handler == null)
			{
				exceptionHandler = new EmptyExceptionHandler();
			}else
			{
				exceptionHandler = handler;
			}
		}

		public void onMessage(Message msg)
		{
			if(logger.isLoggable(Level.FINER))
			{
				logger.logp(Level.FINER,CLASS,"onMessage","receiving message "+msg);
			}
			if(listener != null)
			{
				// begin() may sleep for a redelivery back-off before the listener runs, blocking
				// this delivery thread.
				ExceptionHandler.Holder holder = exceptionHandler.begin(msg);
				try{
					listener.onMessage(msg);
					exceptionHandler.commit(holder);
				}catch(Throwable t)
				{
					logger.logp(Level.FINE,CLASS,"onMessage","Listener throw an unexpected exception "+t+" checking exception handler");
					logger.logp(Level.FINER,CLASS,"onMessage","Stacktrace",t);

					// When abort() returns false, the failure is rethrown to the provider or
					// poller; when it returns true, the failure is logged and swallowed.
					if(!exceptionHandler.abort(holder))
					{
						logger.logp(Level.FINE,CLASS,"onMessage","Exception handler did not abort");
						//Rethrowing receiving exception
						if(t instanceof RuntimeException)
						{
							throw (RuntimeException)t;
						}else
						{
							throw (Error)t;
						}
					}
					logger.logp(Level.SEVERE,CLASS,"onMessage","ExceptionHander Aborted further  invocations");
				}
				// Counted after success or a handled abort, but not when the failure is rethrown.
				service.receivedMessagesCount++;
			}else
			{
				logger.warning("No listener registered; dropping message "+msg);
			}
		}
	}

	static class EmptyExceptionHandler implements ExceptionHandler
	{
		public Holder begin (Message message){
			return null;
		}

		public void commit(Holder holder){}

		public boolean abort(Holder holder){
			return false;
		}
	}

	/**
	 * A Polling subscriber class 
	 */
	class Poller 
	{
		/**
		 * Volatile because stop() clears it from another thread while receive() loops on it.
		 */
		volatile boolean running=false;

		Thread currentThread;
		/**
		 * Timeout in milliseconds for each consumer.receive call, and also the wait in destroy().
		 */
		long pollingInterval;

		public Poller(long pollingInterval)
		{
			this.pollingInterval = pollingInterval;    
		}

		public String toString()
		{
			StringBuffer buf = new StringBuffer("Poller{");
			buf.append("Thread=").append(currentThread);
			buf.append("/pollingInterval=").append(pollingInterval);
			buf.append("/running=").append(running);
			buf.append("}");
			return buf.toString();
		}

		public void receive()
		{
			running=true;
			currentThread = Thread.currentThread();

			logger.finer("Start polling "+this);
			while(running)
			{
				try{
					// stop() nulls the consumer; reaching this while still running ends the loop
					// through the JMSException handler.
					if(consumer == null)
					{
						throw new JMSException("Consumer null in poller, internal state is wrong "+this);
					}
					// A null result means the timeout expired with no message, and the loop
					// retries.
					Message msg = consumer.receive(pollingInterval);
					if(msg != null)
					{
						if(delegatingListener != null)
						{
							try
							{
								delegatingListener.onMessage(msg);
							}catch(RuntimeException rex)
							{
								// A failing listener is logged and polling continues; Errors are
								// not caught and end the thread.
								logger.logp(Level.WARNING,CLASS,"receive","Listener failed on message "+msg+": "+rex,rex);
							}
						}else
						{
							logger.fine("No listener set, skipping message "+msg);
						}
					}else
					{
						logger.finest("Receive timed out, trying again");
					}
				}catch(JMSException ex)
				{
					// After stop() an error from the closed consumer is ignored; while running it
					// is logged and ends polling.
					if(running)
					{
						logger.logp(Level.SEVERE,CLASS,"receive","Could no receive message: "+ex,ex);
						running=false;
					}
				}
			}
			currentThread=null;
		}

		void stop()
		{
			running=false;    
			logger.finer("Stopping Poller "+this);
		}

		void destroy()
		{
			logger.finer("Destroying Poller "+this);

			// Interrupts the polling thread and waits one polling interval for it to notice,
			// without joining it.
			if(currentThread != null)
			{
				currentThread.interrupt();
				try
				{
					logger.finest("Waiting for thread to finish");
					Thread.sleep(pollingInterval);
				}catch(InterruptedException ignore){};
			}
		}
	}
}
