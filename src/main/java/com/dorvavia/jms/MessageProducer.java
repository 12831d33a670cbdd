package com.dorvavia.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Sends messages to the topic or queue of its JMS service. Messages are created on its session.
 */
public interface MessageProducer {

    void start() throws JMSException;

    void stop() throws JMSException;

    /**
     * The session of the started producer.
     */
    Session getSession();

    void send(Message message) throws JMSException;
}
