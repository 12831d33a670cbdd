package com.dorvavia.jms.impl;

import com.dorvavia.jms.MessageProducer;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * Produces a message onto the specified Topic or Queue. Waits for send() to be 
 * invoked before any message is sent.
 */
public class MessageProducerImpl extends ChannelImpl implements MessageProducer
{

	private static final String CLASS = MessageProducerImpl.class.getName(); //NOPMD
	private static final Logger logger = Logger.getLogger(CLASS); //NOPMD

	protected javax.jms.MessageProducer producer;
	protected boolean isTopic;
	protected int deliveryMode;
	protected int priority;
	protected long timeToLive;

	public MessageProducerImpl(JMSServiceImpl service)
	{
		super(service);
	}

	public void start() throws JMSException
	{
		//Setup the JNDI connection & sessions
		super.start();

		//Set useful level for jms producer
		deliveryMode = service.getDeliveryMode();
		priority = service.getPriority();
		timeToLive = service.getTimeToLive();
		isTopic = service.isTopic();

		producer = createProducer();
	}

	public void stop() throws JMSException {
		//Close the producer before the connection is stopped
		if(producer != null)
		{
			try
			{
				// Close failures are ignored so that the channel still stops. send() after stop()
				// needs a new start().
				producer.close();
			}catch(JMSException ignore){
			}	finally
			{
				producer = null;
			}
		}
		super.stop();
	}

	///////////////////////////////////////////
	// Actions after JNDI connection
	///////////////////////////////////////////

	/**
	 * Send a specific JMS Message to the MQ
	 */
	public void send(Message message) 
	throws JMSException
	{
		if(logger.isLoggable(Level.FINER))
		{
			logger.logp(Level.FINER,CLASS,"send","sending message "+message);
		}

		//Produce the message using the previously defined settings
		if(isTopic)
		{
			((TopicPublisher)producer).publish(message,deliveryMode,priority,timeToLive);

		}else{
			((QueueSender)producer).send(message,deliveryMode,priority,timeToLive);
		}

		// Only sends that did not throw are counted.
		service.sentMessagesCount++;
	}

	///////////////////////////////////////////
	// Connection Methods
	///////////////////////////////////////////

	/**
	 * Creates a producer for the configured topic or queue
	 */
	protected javax.jms.MessageProducer createProducer()
	throws JMSException
	{
		javax.jms.MessageProducer prod = null;
		Object o;

		if(isTopic)
		{
			// isTopic is set in start() before this is called, and it picks the session and
			// destination casts.
			o = ((TopicSession)session).createPublisher((Topic)destination);
		}else{
			o = ((QueueSession)session).createSender((Queue)destination);
		}
		return (javax.jms.MessageProducer)o;
	}    
}
