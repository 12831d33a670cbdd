/*
 * Publishes each result string as a text message to a configured JMS topic, reconnecting and
 * retrying every RETRY_SECS seconds while no publisher exists or a send fails. The constructor
 * builds the connection wrapper, but createConnection makes the topic, publisher and started
 * connection lazily on the first handleResult pass. A failed send tears them down through
 * closeConnection, so the next pass rebuilds them. A non-null _publisher marks a usable
 * connection, and a shutdown hook registered per instance closes it when the JVM exits.
 */
package com.dorvavia.cm.xml.server.driver;

import com.dorvavia.cm.xml.server.InputNode;
import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.jms.impl.JMSTopicConnection;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.naming.NamingException;

@PublicApi
public class JMSDriver extends ChannelDriver {
    private static final String CLASS = JMSDriver.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    private JMSTopicConnection _connection;
    private TopicPublisher _publisher;

    private String _topicName;

    private final int RETRY_SECS = 10;

    /**
     * Delegates with a null input node; the topicName option is read, but no connection is opened
     * yet.
     */
    public JMSDriver(ConfigRead config) throws NamingException {
        this(config, null);
    }

    public JMSDriver(ConfigRead config, InputNode input) throws NamingException {
        super(config, input);
        _connection = new JMSTopicConnection(config);
        _topicName = config.getString("topicName");
        // Each constructed driver adds its own hook, which runs closeConnection at JVM shutdown.
        Runtime.getRuntime().addShutdownHook(new ShutdownThread());
    }

    @Override
    public boolean handleResult(String result) {
        logger.entering(CLASS, "handleResult");

        try {
            // Returns false once a message is published; an interrupt during the 10000 ms sleep
            // returns true, and an interrupt flag seen at the loop test ends the loop with false.
            while (!Thread.currentThread().isInterrupted()) {

                if (_publisher == null) {
                    try {
                        createConnection();
                    } catch (JMSException jmse) {
                        logger.logp(Level.WARNING, CLASS, "handleResult",
                                "Unable to connect to jms server, retrying later", new Object[] { jmse });
                    } catch (NamingException ne) {
                        logger.logp(Level.WARNING, CLASS, "handleResult",
                                "Unable to connect to jms server, retrying later", new Object[] { ne });
                    }
                }

                if (_publisher != null) {
                    try {
                        sendMessage(result);

                        return false;
                    } catch (JMSException e) {
                        logger.logp(Level.WARNING, CLASS, "handleResult",
                                "Error getting message from JMS server, reconnecting",
                                new Object[] { e });
                        // Dropping the publisher makes the next pass reconnect from scratch.
                        closeConnection();
                    }
                }

                try {
                    Thread.sleep(RETRY_SECS * 1000);
                } catch (InterruptedException e) {
                    return true;
                }
            }

            return false;

        } finally {
            logger.exiting(CLASS, "handleResult");
        }

    }

    protected void sendMessage(String message) throws JMSException {
        logger.logp(Level.FINE, CLASS, "sendMessage", "Before send",
                new Object[] { _topicName, message });

        // The provider sets the delivery mode header on send, so the message's own mode is passed.
        TextMessage textMessage = _connection.createTextMessage(message, false);
        // Priority and time to live come from the publisher's current settings.
        _publisher.publish(textMessage, textMessage.getJMSDeliveryMode(), _publisher.getPriority(), _publisher.getTimeToLive());
        logger.logp(Level.INFO, CLASS, "sendMessage", "Message sent to "
                + _topicName);
    }

    private void createConnection() throws JMSException, NamingException {
        logger.entering(CLASS, "createConnection");

        // A JMSException from any step is logged but not rethrown, so if it arose before
        // createPublisher, _publisher stays null and handleResult sleeps and tries again; runtime
        // exceptions are logged and propagate.
        try {
            _connection.connect();
            // Reset before the topic lookup so that a failure after connecting leaves no stale
            // publisher.
            _publisher = null;

            Topic topic = _connection.getTopic(_topicName);
            logger.logp(Level.FINEST, CLASS, "createConnection",
                    "Got topic", new Object[] { topic });

            _publisher = _connection.createPublisher(topic);
            logger.logp(Level.FINEST, CLASS, "createConnection",
                    "Got subscriber", new Object[] { _publisher });

            _connection.start();
        } catch (RuntimeException e) {
            logger.logp(Level.WARNING, CLASS, "createConnection",
                    "runtime error during createConnection", new Object[] { e });

            throw e;
        } catch (JMSException e) {
            logger.throwing(CLASS, "createConnection", e);
        } finally {
            logger.exiting(CLASS, "createConnection");
        }
    }

    private void closeConnection() {
        logger.entering(CLASS, "createConnection");

        try {
            if (_publisher != null) {
                try {
                    _publisher.close();
                } catch (JMSException e) {
                    logger.logp(Level.FINE, CLASS, "closeConnection",
                            "Error closing publisher", new Object[] {
                                    _publisher, e });
                }
            }

            // Cleared even when close failed, so handleResult calls createConnection on its next
            // pass.
            _publisher = null;

            _connection.disconnect();
        } finally {
            logger.exiting(CLASS, "createConnection");
        }
    }

    /**
     * Shutdown hook thread, given a fixed name, that releases the publisher and disconnects.
     */
    private class ShutdownThread extends DorvaviaThread {
        public ShutdownThread() {
            super("JMSDriver shutdown hook");
        }

        @Override
        public void run() {
            closeConnection();
        }
    }

}
