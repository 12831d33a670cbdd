/*
 * Reads the settings of one topic or queue once in the constructor and builds the JMS objects for
 * the channels it creates: a JNDI context taken from the provider and cached, plus connections,
 * sessions and destination lookups. Each consumer and producer is registered in a list with its
 * own lock. stop() takes the channels out of that list, stops them and then closes the cached
 * context. The context is guarded by the instance lock and created lazily, so a lookup that fails
 * under failsafe is tried again on the next getContext().
 */
package com.dorvavia.jms.impl;

import com.dorvavia.jms.JMSProvider;
import com.dorvavia.jms.MessageConsumer;
import com.dorvavia.jms.MessageProducer;
import com.dorvavia.pear.config.ConfigRead;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * A JMS service for one topic or queue, configured from a ConfigRead: connectionFactoryName,
 * destinationName, and optionally connectionUserName, connectionUserPassword, topic (default
 * true), durable, subscriptionId, selector, pollSubscriber, pollingInterval (ms, default 1000),
 * persistent (default true), priority, timeToLive (ms, 0 = forever) and failsafe. It creates
 * the consumers and producers of that destination and stops them when it stops.
 */
public class JMSServiceImpl implements JMSServiceImplMBean {
    private static final String CLASS = JMSServiceImpl.class.getName(); //NOPMD
    private static final Logger logger = Logger.getLogger(CLASS); //NOPMD

    protected final JMSProvider provider;
    protected final ExceptionHandler exceptionHandler;

    protected String connectionFactoryName;
    protected String userName;
    protected String password;
    protected String destinationName;
    protected boolean topic;
    /**
     * Volatile because the management setter may change it while other threads read it.
     */
    protected volatile boolean durable;
    protected String subscriptionId;
    protected String selector;
    protected boolean pollSubscriber;
    protected long pollingInterval;
    protected int deliveryMode;
    protected int priority;
    protected long timeToLive;
    protected volatile boolean failsafe;

    /**
     * Volatile so the management getters see current values without locking.
     */
    protected volatile int sentMessagesCount;
    protected volatile int receivedMessagesCount;

    /**
     * Null until the first successful getContext() and again after stop(); guarded by this.
     */
    private Context context;
    /**
     * Holds every channel created since the last stop(), started or not.
     */
    private final List<ChannelImpl> channels = new ArrayList<ChannelImpl>();

    public JMSServiceImpl(ConfigRead config, JMSProvider provider, ExceptionHandler exHandler) {
        this.provider = provider;
        this.exceptionHandler = exHandler;

        connectionFactoryName = config.getString("connectionFactoryName");
        destinationName = config.getString("destinationName");
        userName = config.getString("connectionUserName", false);
        password = config.getString("connectionUserPassword", false);
        // topic and persistent default to true when unset; durable, pollSubscriber and failsafe
        // default to false. For example, leaving persistent unset gives PERSISTENT, and
        // persistent=false gives NON_PERSISTENT.
        topic = !config.isSet("topic") || config.getBoolean("topic");
        durable = config.isSet("durable") && config.getBoolean("durable");
        subscriptionId = config.getString("subscriptionId", false);
        selector = config.getString("selector", false);
        pollSubscriber = config.isSet("pollSubscriber") && config.getBoolean("pollSubscriber");
        pollingInterval = config.isSet("pollingInterval") ? config.getLong("pollingInterval") : 1000;
        deliveryMode = !config.isSet("persistent") || config.getBoolean("persistent")
            ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT;
        priority = config.isSet("priority") ? config.getInt("priority") : Message.DEFAULT_PRIORITY;
        // Message.DEFAULT_TIME_TO_LIVE is 0, which JMS treats as never expiring.
        timeToLive = config.isSet("timeToLive") ? config.getLong("timeToLive") : Message.DEFAULT_TIME_TO_LIVE;
        failsafe = config.isSet("failsafe") && config.getBoolean("failsafe");
    }

    /**
     * Looks up the provider's context. If that fails and the service is failsafe, the failure is
     * logged and the lookup is tried again when a channel starts.
     */
    public void start() throws Exception {
        try {
            // Called only to fill the cached context, so a missing provider is reported at start.
            getContext();
        } catch (NamingException e) {
            if (!failsafe) {
                throw e;
            }

            // The context stays null here, so the next getContext(), for example from a channel's
            // start(), looks it up again.
            logger.logp(Level.WARNING, CLASS, "start", "JMS provider not available, continuing (failsafe): " + e);
        }
    }

    /**
     * Stops all consumers and producers created by this service.
     */
    public void stop() throws Exception {
        List<ChannelImpl> toStop;

        synchronized (channels) {
            // The list is copied and cleared under the lock, and the channels are stopped outside
            // it, so register() is not blocked meanwhile. A channel registered after the clear is
            // not stopped by this call.
            toStop = new ArrayList<ChannelImpl>(channels);
            channels.clear();
        }

        for (ChannelImpl channel : toStop) {
            try {
                channel.stop();
            } catch (JMSException e) {
                logger.logp(Level.WARNING, CLASS, "stop", "Could not stop JMS channel", e);
            }
        }

        // The context is closed only after the channels that used it. It is reset to null even if
        // closing fails, so a later start looks up a new one.
        synchronized (this) {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException ignore) {
                }
                context = null;
            }
        }
    }

    public MessageConsumer createMessageConsumer() throws JMSException {
        return register(new MessageConsumerImpl(this));
    }

    public MessageProducer createMessageProducer() throws JMSException {
        return register(new MessageProducerImpl(this));
    }

    private <C extends ChannelImpl> C register(C channel) {
        // A channel is registered before it is started. stop() therefore also reaches channels
        // that never started; ChannelImpl.stop() skips their null fields.
        synchronized (channels) {
            channels.add(channel);
        }

        return channel;
    }

    /**
     * Synchronized so that channels starting at the same time share one context instead of each
     * creating its own.
     */
    protected synchronized Context getContext() throws NamingException {
        if (context == null) {
            context = provider.getContext();
        }

        return context;
    }

    /**
     * A new connection from the configured connection factory.
     */
    protected Connection getConnection(Context ctx) throws JMSException, NamingException {
        ConnectionFactory factory = (ConnectionFactory) ctx.lookup(connectionFactoryName);
        // Credentials are used only when a user name has text. A null or blank name such as "  "
        // opens the connection without them, and the password is then ignored.
        boolean anonymous = userName == null || userName.trim().length() == 0;

        // The looked-up factory must implement the topic or queue factory interface that matches
        // the topic flag; otherwise the cast throws ClassCastException.
        if (topic) {
            TopicConnectionFactory tcf = (TopicConnectionFactory) factory;
            return anonymous ? tcf.createTopicConnection() : tcf.createTopicConnection(userName, password);
        } else {
            QueueConnectionFactory qcf = (QueueConnectionFactory) factory;
            return anonymous ? qcf.createQueueConnection() : qcf.createQueueConnection(userName, password);
        }
    }

    /**
     * A new connection with the given client id, as durable subscriptions need.
     */
    protected Connection getDurableConnection(Context ctx, String clientId) throws JMSException, NamingException {
        Connection connection = getConnection(ctx);

        // A null client id leaves the connection's client id as the provider set it.
        if (clientId != null) {
            connection.setClientID(clientId);
        }

        return connection;
    }

    /**
     * A non-transacted, auto-acknowledging session of the connection.
     */
    protected Session createSession(Connection connection) throws JMSException {
        // The cast relies on the connection coming from getConnection, which builds a topic or
        // queue connection from the same flag.
        if (topic) {
            return ((TopicConnection) connection).createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        } else {
            return ((QueueConnection) connection).createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        }
    }

    protected Destination getDestination(Context ctx) throws NamingException {
        return (Destination) ctx.lookup(destinationName);
    }

    public ExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public boolean isTopic() {
        return topic;
    }

    public boolean isDurable() {
        return durable;
    }

    public void setDurable(boolean durable) {
        this.durable = durable;
    }

    public boolean isFailsafe() {
        return failsafe;
    }

    public void setFailsafe(boolean failsafe) {
        this.failsafe = failsafe;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getSelector() {
        return selector;
    }

    public boolean isPollSubscriber() {
        return pollSubscriber;
    }

    public long getPollingInterval() {
        return pollingInterval;
    }

    public int getDeliveryMode() {
        return deliveryMode;
    }

    public int getPriority() {
        return priority;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public int getSentMessagesCount() {
        return sentMessagesCount;
    }

    public int getReceivedMessagesCount() {
        return receivedMessagesCount;
    }
}
