/*
 * Event dispatcher built on the JMS service base class. start and stop delegate to the base class
 * and rethrow any failure as CMException. The factory methods take a raw message consumer or
 * producer from it and wrap it in EventConsumerImpl or EventProducerImpl.
 */
package com.dorvavia.cm.event.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.event.EventConsumer;
import com.dorvavia.cm.event.EventDispatcher;
import com.dorvavia.cm.event.EventProducer;
import com.dorvavia.jms.JMSProvider;
import com.dorvavia.jms.MessageConsumer;
import com.dorvavia.jms.MessageProducer;
import com.dorvavia.jms.impl.ExceptionHandler;
import com.dorvavia.jms.impl.JMSServiceImpl;
import com.dorvavia.pear.config.ConfigRead;

import java.util.logging.Logger;

import javax.jms.JMSException;

/**
 * JMS based implementation of an EventDispatcher.
 */
public class EventDispatcherJMS extends JMSServiceImpl implements
		EventDispatcher, EventDispatcherJMSMBean {
	private static final String CLASS = EventDispatcherJMS.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS);

	public EventDispatcherJMS(ConfigRead config, JMSProvider provider,
			ExceptionHandler exHandler) {
		super(config, provider, exHandler);
	}

	public void start() throws CMException {
		try {
			// Catching Exception broadly means every start failure, checked or unchecked, reaches
			// callers as a CMException carrying the cause.
			super.start();
		} catch (Exception ex) {
			throw new CMException("Could not start dispatcher " + ex, ex);
		}
	}

	public void stop() throws CMException {
		try {
			super.stop();
		} catch (Exception ex) {
			throw new CMException("Could not stop dispatcher " + ex, ex);
		}
	}

	public EventConsumer createEventConsumer() throws CMException {
		try {
			MessageConsumer con = createMessageConsumer();
			// The wrapper reads Event objects out of ObjectMessage payloads and turns JMS failures
			// into CMException.
			return new EventConsumerImpl(con);
		} catch (JMSException jme) {
			throw new CMException("Could not create consumer " + jme, jme);
		}
	}

	public EventProducer createEventProducer() throws CMException {
		try {
			MessageProducer con = createMessageProducer();
			return new EventProducerImpl(con);
		} catch (JMSException jme) {
			throw new CMException("Could not create producer " + jme, jme);
		}
	}
}
