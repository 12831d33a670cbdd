package com.dorvavia.cm.event.impl;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.event.CommitEvent;
import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.event.EventConsumer;
import com.dorvavia.cm.event.EventListener;
import com.dorvavia.cm.event.EventProducer;
import com.dorvavia.jms.JMSProvider;
import com.dorvavia.jms.impl.LoggingExceptionHandler;
import com.dorvavia.pear.config.impl.ConfigReadMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;

/**
 * CM-6: commit events sent and received through EventDispatcherJMS on an ActiveMQ broker on a free localhost port.
 */
public class EventDispatcherJMSTest extends TestCase
{
    private BrokerService broker;
    private EventDispatcherJMS dispatcher;

    @Override
    protected void setUp() throws Exception
    {
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setBrokerName("cmjobs");
        broker.addConnector("tcp://localhost:0");
        broker.start();
        final String url = broker.getTransportConnectors().get(0).getPublishableConnectString();
        JMSProvider provider = new JMSProvider() {
            public Context getContext() throws javax.naming.NamingException
            {
                Hashtable<String, String> env = new Hashtable<String, String>();
                env.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
                env.put(Context.PROVIDER_URL, url);
                env.put("trustAllPackages", "true");
                env.put("topic.cmEvents", "cm.events");
                return new InitialContext(env);
            }
        };
        Map<String, String> config = new HashMap<String, String>();
        config.put("connectionFactoryName", "TopicConnectionFactory");
        config.put("destinationName", "cmEvents");
        config.put("persistent", "false");
        dispatcher = new EventDispatcherJMS(new ConfigReadMap(config), provider,
            new LoggingExceptionHandler(new ConfigReadMap(Collections.singletonMap("name", "events"))));
        dispatcher.start();
    }

    @Override
    protected void tearDown() throws Exception
    {
        dispatcher.stop();
        broker.stop();
        super.tearDown();
    }

    public void testCommitEventReachesListenerAndReceiver() throws Exception
    {
        final BlockingQueue<Event> heard = new ArrayBlockingQueue<Event>(1);
        EventConsumer listening = dispatcher.createEventConsumer();
        listening.setEventListener(new EventListener() {
            public void onEvent(Event event)
            {
                heard.add(event);
            }
        });
        listening.start();
        EventConsumer receiving = dispatcher.createEventConsumer();
        receiving.start();
        EventProducer producer = dispatcher.createEventProducer();
        producer.start();

        producer.sendEvent(new CommitEvent(new VersionedContentId(1, 100, 2), null, null));

        CommitEvent received = (CommitEvent) receiving.receive(5000);
        assertEquals(new VersionedContentId(1, 100, 2), received.getContentId());
        assertEquals(new VersionedContentId(1, 100, 2), ((CommitEvent) heard.poll(5, TimeUnit.SECONDS)).getContentId());
        assertNull(receiving.receive(100));
    }
}
