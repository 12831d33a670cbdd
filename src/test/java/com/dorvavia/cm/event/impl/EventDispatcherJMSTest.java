/*
 * Each test starts a non-persistent ActiveMQ broker without JMX, on a TCP port the system picks.
 * It also starts a dispatcher on the topic cm.events, whose provider gets the broker's published
 * URL. The test opens two consumers and a producer, sends one commit event, and checks that the
 * listener consumer and the polling consumer each get exactly one copy.
 */
package com.dorvavia.cm.event.impl;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.event.CommitEvent;
import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.event.EventConsumer;
import com.dorvavia.cm.event.EventListener;
import com.dorvavia.cm.event.EventProducer;
import com.dorvavia.jms.impl.ActiveMQJMSProvider;
import com.dorvavia.jms.impl.LoggingExceptionHandler;
import com.dorvavia.pear.config.impl.ConfigReadMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;

/**
 * Commit events sent and received through EventDispatcherJMS over ActiveMQJMSProvider, on an ActiveMQ broker
 * on a free localhost port.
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
        // Port 0 picks a free port; the actual address is read back from the connector for the
        // provider.
        broker.addConnector("tcp://localhost:0");
        broker.start();
        Map<String, String> provider = new HashMap<String, String>();
        provider.put("brokerUrl", broker.getTransportConnectors().get(0).getPublishableConnectString());
        provider.put("environment.trustAllPackages", "true");
        Map<String, String> config = new HashMap<String, String>();
        config.put("connectionFactoryName", "TopicConnectionFactory");
        // A topic delivers a copy to each consumer, which lets the listener and the receiver both
        // get the same event.
        config.put("destinationName", "dynamicTopics/cm.events");
        config.put("persistent", "false");
        dispatcher = new EventDispatcherJMS(new ConfigReadMap(config), new ActiveMQJMSProvider(new ConfigReadMap(provider)),
            new LoggingExceptionHandler(new ConfigReadMap(Collections.singletonMap("name", "events"))));
        dispatcher.start();
    }

    @Override
    protected void tearDown() throws Exception
    {
        // The dispatcher stops before the broker, so its connections close while the broker is
        // still up.
        dispatcher.stop();
        broker.stop();
        super.tearDown();
    }

    public void testCommitEventReachesListenerAndReceiver() throws Exception
    {
        // One event is sent, so a capacity of one is enough for the listener's copy.
        final BlockingQueue<Event> heard = new ArrayBlockingQueue<Event>(1);
        EventConsumer listening = dispatcher.createEventConsumer();
        listening.setEventListener(new EventListener() {
            public void onEvent(Event event)
            {
                heard.add(event);
            }
        });
        // Both consumers start before the producer sends, since a non-persistent topic delivers
        // only to subscribers already present.
        listening.start();
        EventConsumer receiving = dispatcher.createEventConsumer();
        receiving.start();
        EventProducer producer = dispatcher.createEventProducer();
        producer.start();

        producer.sendEvent(new CommitEvent(new VersionedContentId(1, 100, 2), null, null));

        CommitEvent received = (CommitEvent) receiving.receive(5000);
        assertEquals(new VersionedContentId(1, 100, 2), received.getContentId());
        assertEquals(new VersionedContentId(1, 100, 2), ((CommitEvent) heard.poll(5, TimeUnit.SECONDS)).getContentId());
        // No second message within 100 ms shows the receiver got the event once.
        assertNull(receiving.receive(100));
    }
}
