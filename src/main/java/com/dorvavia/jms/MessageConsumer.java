package com.dorvavia.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

/**
 * Receives messages from the topic or queue of its JMS service, through a listener or by
 * receive(). Client and subscription ids must be set before start().
 */
public interface MessageConsumer {

    void start() throws JMSException;

    void stop() throws JMSException;

    Session getSession();

    String getClientId();

    void setClientId(String clientId) throws IllegalStateException;

    void setSubscriptionId(String subscriptionId) throws IllegalStateException;

    void setMessageListener(MessageListener listener) throws JMSException;

    Message receive(long timeout) throws JMSException;

    /**
     * Stops the consumer and removes its durable subscription.
     */
    void unsubscribe() throws JMSException;
}
