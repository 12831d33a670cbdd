package com.dorvavia.cm.event.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.event.EventConsumer;
import com.dorvavia.cm.event.EventListener;
import com.dorvavia.jms.MessageConsumer;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

/**
 * Implementation of an EventConsumer wrapping a MessageConsumer instance.
 */
public class EventConsumerImpl implements EventConsumer {
	protected static final String CLASS = EventConsumerImpl.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	/** The actual JMS MessageConsumer instance wrapped by this consumer. */
	protected MessageConsumer consumer;

	/**
	 * Creates a new instance of EventConsumerImpl.
	 * 
	 * @param consumer
	 *            the MessageConsumer instance to wrap.
	 */
	public EventConsumerImpl(MessageConsumer consumer) {
		this.consumer = consumer;
	}

	/**
	 * A consumer constructed with null fails every lifecycle call with CMException. Any exception
	 * from the wrapped consumer is rewrapped with it as the cause.
	 */
	public void start() throws CMException {
		if (consumer != null) {
			try {
				consumer.start();
			} catch (Exception ex) {
				throw new CMException("Could not start consumer " + ex, ex);
			}
		} else {
			throw new CMException("Could not start, no consumer");
		}
	}

	public void stop() throws CMException {
		if (consumer != null) {
			try {
				consumer.stop();
			} catch (Exception ex) {
				throw new CMException("Could not stopconsumer " + ex, ex);
			}
		} else {
			throw new CMException("Could not stop, no consumer");
		}
	}

	/**
	 * Sets the client id for this consumer - this is passed on to the
	 * MessageConsumer.
	 * 
	 * @param clientId
	 *            the client id to use.
	 */
	public void setClientId(String clientId) throws IllegalStateException {
		// Unlike start and stop, a missing consumer is reported here as the unchecked
		// IllegalStateException.
		if (consumer != null) {
			consumer.setClientId(clientId);
		} else {
			throw new IllegalStateException("No MessageConsumer set");
		}
	}

	/**
	 * Sets the subscription id for this consumer - this is passed on to the
	 * MessageConsumer.
	 * 
	 * @param subscriptionId
	 *            the subscription id to use.
	 */
	public void setSubscriptionId(String subscriptionId)
			throws IllegalStateException {
		if (consumer != null) {
			consumer.setSubscriptionId(subscriptionId);
		} else {
			throw new IllegalStateException("No MessageConsumer set");
		}
	}

	/**
	 * Sets a message listener which will be called upon reception of message.
	 * 
	 * @param listener
	 *            the EventListener instance to dispatch Event to upon reception
	 *            of message.
	 * @throws CMException
	 *             if set fails for some reason.
	 */
	public void setEventListener(EventListener listener) throws CMException {
		try {
			// This CMException is not caught by the JMSException handler below and reaches the
			// caller unchanged.
			if (consumer == null) {
				throw new CMException("Could not set listener; no consumer");
			}
			// Each call installs a new Dispatcher around the given listener. The listener is
			// stored as is.
			consumer.setMessageListener(new Dispatcher(listener));
		} catch (JMSException jme) {
			throw new CMException("Could not set event listener " + jme, jme);
		}
	}

	/**
	 * Receives and handles any Event pending from the underlying consumer.
	 * 
	 * @param timeout
	 *            the timeout in millisecs to wait for a new Event.
	 * @throws CMException
	 *             if receive or handling failed for some reason.
	 */
	public Event receive(long timeout) throws CMException {

		if (consumer != null) {
			try {
				Message m = consumer.receive(timeout);
				// Null means no message arrived within the timeout.
				if (m == null)
					return null;
				// A message that is not an ObjectMessage carrying an Event also yields null, so a
				// null return does not only mean a timeout.
				return getEvent(m);
			} catch (JMSException e) {
				throw new CMException("Could not receive " + e, e);
			}
		} else {
			throw new CMException("No MessageConsumer set");
		}

	}

	/** Unsubscribes this consumer. */
	public void unsubscribe() throws CMException {
		if (consumer != null) {
			try {
				consumer.unsubscribe();
			} catch (JMSException e) {
				throw new CMException("Could not unsubscribe " + e, e);
			}
		} else {
			throw new CMException("No MessageConsumer set");
		}
	}

	/** Returns the client id of this consumer. */
	public String getClientId() {
		// Returns null when no consumer is set, rather than throwing as the setters do.
		String id = null;
		if (consumer != null) {
			id = consumer.getClientId();
		}
		return id;
	}

	/**
	 * Helper method that retrieves an Event instance from a JMS Message.
	 * 
	 * @param message
	 *            a JMS Message containing an Event object.
	 * @throws JMSException
	 *             if retrieving Event fails.
	 */
	protected static Event getEvent(Message message) throws JMSException {
		// Returns null for any other message type or payload. JMSException comes only from
		// getObject().
		if (message instanceof ObjectMessage) {
			Object event = ((ObjectMessage) message).getObject();
			if (event instanceof Event) {
				return (Event) event;
			}
		}
		return null;
	}

	/** An inner class implementing a MessageListener dispatching an Event upon reception. */
	protected static class Dispatcher implements MessageListener {
		EventListener eventListener;

		protected Dispatcher(EventListener eventListener) {
			this.eventListener = eventListener;
		}

		/**
		 * Called by the JMS provider for each delivered message. JMS read failures are logged, not
		 * rethrown. Exceptions thrown by the listener itself propagate to the provider.
		 */
		public void onMessage(Message message) {
			try {
				Event event = getEvent(message);
				if (event != null) {
					eventListener.onEvent(event);
					logger.logp(Level.FINE, CLASS, "onMessage",
							"Event dispatched:" + event);
				} else {
					logger.logp(Level.WARNING, CLASS, "onMessage",
							"Not an event object message:" + message);
				}
			} catch (JMSException jmse) {
				logger.logp(Level.SEVERE, CLASS, "onMessage",
						"Dispatch failed on message:" + message,
						new Object[] { jmse });
			}
		}
	}

}
