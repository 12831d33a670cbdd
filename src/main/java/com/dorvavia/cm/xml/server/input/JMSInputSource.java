/*
 * Supplies input by subscribing to a JMS topic and handing the text of each received message to
 * the caller as InputData. The constructor only reads configuration and registers a shutdown hook.
 * getData opens the connection on demand through createConnection, then blocks in getMessage until
 * a message arrives. If receiving fails, it calls closeConnection so that the next pass
 * reconnects. The subscriber field is the shared state: null means "not connected", and getData,
 * createConnection, closeConnection and the shutdown hook all set or test it.
 */
package com.dorvavia.cm.xml.server.input;

import com.dorvavia.cm.xml.server.InputData;
import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.jms.impl.JMSTopicConnection;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.naming.NamingException;

/**
 * Connects to a JMS server and returns the text of each message received on
 * the configured topic as {@link InputData}.
 * 
 */
@PublicApi
public class JMSInputSource extends InputSource
{
    private final static String CLASS = JMSInputSource.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS);

    private JMSTopicConnection connection;
    private TopicSubscriber subscriber;

    private String topicName;
    private String sessionId;
    
    /**
     * Seconds that getData waits between connection or receive attempts; it is multiplied by 1000
     * for Thread.sleep, so 10 becomes 10000 ms.
     */
    private final int RETRY_SECS = 10;

    public JMSInputSource(ConfigRead config) throws NamingException
    {
        logger.entering(CLASS, "JMSInputSource", new Object[] {config});
        
        try {
            connection = new JMSTopicConnection(config);
           
            topicName = config.getString("topicName");
            
            sessionId = config.getString("durableSessionIdentifier", false);

            // The hook runs closeConnection when the JVM exits, so an open subscriber and
            // connection are released even if no caller stops this source.
            Runtime.getRuntime().addShutdownHook(new ShutdownThread());
        } finally {
            logger.exiting(CLASS, "JMSInputSource");
        }
    }

    private void createConnection() throws JMSException, NamingException
    {
        logger.entering(CLASS, "createConnection");

        try {
            connection.connect();
            // Cleared before the topic lookup so that if a later step fails, subscriber stays null
            // and getData treats the source as unconnected and retries.
            subscriber = null;
            
            Topic topic = connection.getTopic(topicName);
            logger.logp(Level.FINEST, CLASS, "createConnection", "Got topic", new Object[] {topic});

            // When durableSessionIdentifier is configured, the subscriber is created with that
            // identifier; otherwise the topic-only overload is used.
            subscriber = 
                sessionId != null ? connection.createSubscriber(topic, sessionId)
                : connection.createSubscriber(topic);
            logger.logp(Level.FINEST, CLASS, "createConnection", "Got subscriber", new Object[] {subscriber});            

            // Started only after the subscriber exists, so delivery begins once there is a
            // receiver.
            connection.start();
        } catch (RuntimeException e) {
            logger.throwing(CLASS, "createConnection", e);
            return;
        } catch (JMSException e) {
            logger.throwing(CLASS, "createConnection", e);
            return;
        } finally {
            logger.exiting(CLASS, "createConnection");            
        }
    }
    
    /**
     * Will close the connection to the server if it is open.
     */
    private void closeConnection()
    {
        logger.entering(CLASS, "createConnection");
        
        try {
            if (subscriber != null) {
                try {
                    subscriber.close();
                } catch (JMSException e) {
                    logger.logp(Level.FINE, CLASS, "closeConnection", "Error closing subscriber", new Object[] {subscriber, e});
                }
            }
        
            // Nulled even when close failed, so the next loop pass in getData calls
            // createConnection again.
            subscriber = null;
            
            connection.disconnect();
        } finally {
            logger.exiting(CLASS, "createConnection");
        }
    }

    public InputData getData()
    {
        logger.entering(CLASS, "getData");

        InputData retVal = null;
        try {
            String value = null;
            
            // Each pass connects if needed and tries one receive; after any failure it sleeps
            // RETRY_SECS before trying again. The loop is left by break after a successful
            // receive.
            while(!Thread.currentThread().isInterrupted())
            {
                if (subscriber == null) {
                    try {
                        createConnection();
                    } catch (JMSException jmse) {
                        logger.logp(Level.WARNING, CLASS, "getData", "Unable to connect to jms server, retrying later", new Object[] {jmse});
                    } catch (NamingException ne) {
                        logger.logp(Level.WARNING, CLASS, "getData", "Unable to connect to jms server, retrying later", new Object[] {ne});
                    }
                }
                
                if (subscriber != null) {
                    try {
                        value = getMessage();
                        break;
                    } catch (JMSException e) {
                        logger.logp(Level.WARNING, CLASS, "getData", "Error getting message from JMS server, reconnecting", new Object[] {e});
                        // Drops the broken subscriber and connection so the next pass reconnects
                        // from scratch.
                        closeConnection();
                    }
                }
                    
                try {
                    Thread.sleep(RETRY_SECS * 1000);
                } catch (InterruptedException e) {
                    // An interrupt during the retry wait ends the call with empty input instead of
                    // propagating.
                    return new InputData("");
                }
            }
            return new InputData(new StringReader(value));
            
        } finally {
            logger.exiting(CLASS, "getData", retVal);
        }
    }

    protected String getMessage() throws JMSException
    {
        logger.logp(Level.FINEST, CLASS, "getMessage", "Before receive "
                + topicName);

        // receive() with no timeout blocks until a message arrives; the cast requires the topic to
        // carry TextMessage instances.
        TextMessage message = (TextMessage) subscriber.receive();
        String messageText = message.getText();

        logger.logp(Level.INFO, CLASS, "getMessage", "Got message from "
                + topicName);

        logger.logp(Level.FINEST, CLASS, "getMessage", "Message contents:"
                + messageText);

        return messageText;
    }
    
    private class ShutdownThread extends DorvaviaThread
    {
        public ShutdownThread()
        {
            super("JMSInputSource shutdown hook");
        }
    
        public void run()
        {
            closeConnection();
        }
    }
}
