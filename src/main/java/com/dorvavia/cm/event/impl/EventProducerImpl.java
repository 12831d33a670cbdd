/*
 * Event producer that wraps a message producer. start and stop delegate to it, and sendEvent puts
 * an Event into an ObjectMessage, tags it with properties and sends it. A null producer makes
 * start, stop and sendEvent fail with CMException, and JMS failures are rethrown as CMException
 * carrying the cause.
 */
package com.dorvavia.cm.event.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.event.EventProducer;
import com.dorvavia.ejb.cm.event.EventTranslator;
import com.dorvavia.jms.MessageProducer;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Implementation of an EventProducer wrapping a MessageProducer instance.
 */
public class EventProducerImpl implements EventProducer {
	protected static final String CLASS = EventProducerImpl.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	/** The actual JMS MessageProducer instance wrapped by this producer. */
	protected MessageProducer producer;

	/**
	 * Creates a new instance of EventProducerImpl.
	 * 
	 * @param producer
	 *            the MessageProducer instance to wrap.
	 */
	public EventProducerImpl(MessageProducer producer) {
		this.producer = producer;
	}

	public void start() throws CMException {
		if (producer != null) {
			try {
				producer.start();
			} catch (Exception ex) {
				throw new CMException("Could not start producer " + ex, ex);
			}
		} else {
			throw new CMException("Could not start, no producer");
		}
	}

	public void stop() throws CMException {
		if (producer != null) {
			try {
				producer.stop();
			} catch (Exception ex) {
				throw new CMException("Could not stop producer " + ex, ex);
			}
		} else {
			throw new CMException("Could not stop, no producer");
		}
	}

	public void sendEvent(Event event) throws CMException {
		logger.entering(CLASS, "postEvent", new Object[] { event });
		try {
			if (producer == null) {
				// This is thrown inside the try but is not a JMSException, so it propagates
				// unchanged while the finally block still logs the exit.
				throw new CMException(
						"No jms MessageProcuder set, can not send event");
			}
			// The event becomes the object payload, which EventConsumerImpl.getEvent reads back as
			// an Event on the receiving side.
			Message message = producer.getSession()
					.createObjectMessage(event);

			// Properties are set before send so they travel with the message.
			EventTranslator.setMessageProperties(message, event);

			producer.send(message);

			logger.logp(Level.FINE, CLASS, "postEvent", "Event posted:" + event);

		} catch (JMSException jme) {
			throw new CMException("Could not post event " + jme, jme);
		} finally {
			logger.exiting(CLASS, "postEvent");
		}
	}

}
