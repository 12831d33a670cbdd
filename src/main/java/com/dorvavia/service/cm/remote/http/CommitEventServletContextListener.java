/*
 * Publishes the hub's commits as JMS events. When a broker URL is configured, contextInitialized
 * starts an embedded non-persistent ActiveMQ broker, an EventDispatcherJMS and a producer, then a
 * background thread. That thread polls the batch service's changelist every POLL_INTERVAL
 * milliseconds and sends one CommitEvent per committed version. Only _running is shared between
 * the servlet thread and the poller. The cursor fields are touched only by the poller.
 * contextDestroyed clears _running, then stops the dispatcher and the broker.
 */
package com.dorvavia.service.cm.remote.http;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.event.CommitEvent;
import com.dorvavia.cm.event.EventProducer;
import com.dorvavia.cm.event.impl.EventDispatcherJMS;
import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.jms.impl.ActiveMQJMSProvider;
import com.dorvavia.jms.impl.LoggingExceptionHandler;
import com.dorvavia.pear.config.impl.ConfigReadMap;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.event.StdEventId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.activemq.broker.BrokerService;

/**
 * The hub's commit events: when p.eventBrokerUrl (a system property, else the context parameter) names
 * a broker address such as tcp://localhost:61616, starts an ActiveMQ broker there and sends each commit
 * that the hub's batch service lists in its changelist as a CommitEvent to the topic dynamicTopics/cmEvents
 * through EventDispatcherJMS, where the PEAR applications' EventDispatcher module receives it. Registered
 * after ContentHubServletContextListener, whose batch service it reads from the servlet context.
 */
public class CommitEventServletContextListener implements ServletContextListener, Runnable
{
    private static final Logger LOG = LogUtil.getLog();

    public static final String BROKER_URL_PARAM = "p.eventBrokerUrl";

    private static final long POLL_INTERVAL = 500;

    private ServletContext _servletContext;
    private BrokerService _broker;
    private EventDispatcherJMS _dispatcher;
    private EventProducer _producer;
    /**
     * Volatile so the poller sees the false written by contextDestroyed without any locking.
     */
    private volatile boolean _running;
    private BatchService _batchService;
    /**
     * Id of the next changelist event to read. It is reset whenever the batch service instance in
     * the context changes.
     */
    private long _nextEventId;

    public void contextInitialized(ServletContextEvent event)
    {
        _servletContext = event.getServletContext();
        // The system property wins. The init parameter is only getProperty's default, so with
        // neither set brokerUrl is null.
        String brokerUrl = System.getProperty(BROKER_URL_PARAM, _servletContext.getInitParameter(BROKER_URL_PARAM));
        // With no URL every field stays null and no thread starts; contextDestroyed's null checks
        // then make it do nothing.
        if (brokerUrl == null || brokerUrl.length() == 0) {
            return;
        }
        try {
            _broker = new BrokerService();
            _broker.setBrokerName("content-hub");
            _broker.setPersistent(false);
            _broker.setUseJmx(false);
            // The broker listens on the same URL that the ActiveMQ provider below connects to.
            _broker.addConnector(brokerUrl);
            _broker.start();

            Map<String, String> config = new HashMap<String, String>();
            config.put("connectionFactoryName", "TopicConnectionFactory");
            config.put("destinationName", "dynamicTopics/cmEvents");
            config.put("persistent", "false");
            _dispatcher = new EventDispatcherJMS(new ConfigReadMap(config),
                new ActiveMQJMSProvider(new ConfigReadMap(Collections.singletonMap("brokerUrl", brokerUrl))),
                new LoggingExceptionHandler(new ConfigReadMap(Collections.singletonMap("name", "commitEvents"))));
            _dispatcher.start();
            _producer = _dispatcher.createEventProducer();
            _producer.start();
        } catch (Exception e) {
            // Any startup failure propagates out of contextInitialized as an unchecked exception.
            throw new IllegalStateException("Could not start the event broker at " + brokerUrl, e);
        }
        // Set only after everything has started and before the thread starts, so the loop's first
        // check sees true.
        _running = true;
        new DorvaviaThread(this, "commit events").start();
        LOG.info("Commit events published on the broker at " + brokerUrl);
    }

    public void contextDestroyed(ServletContextEvent event)
    {
        _running = false;
        try {
            if (_dispatcher != null) {
                _dispatcher.stop();
            }
            if (_broker != null) {
                _broker.stop();
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not stop the event broker", e);
        }
    }

    public void run()
    {
        while (_running) {
            try {
                publishCommits();
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt ends the thread. Any other exception is logged and skips the sleep,
                // so the next attempt follows at once.
                return;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Could not publish the hub's commit events", e);
            }
        }
    }

    /**
     * Sends a CommitEvent for each commit listed since the last call (a commit lists one event for each
     * of its views); the commits made before the first call, or before the storage was replaced, are not sent.
     */
    private void publishCommits() throws Exception
    {
        // Read on every poll because ContentHubServletContextListener's clearStorage reopens the
        // repository and sets a new batch service under this attribute.
        BatchService batchService = (BatchService) _servletContext.getAttribute(ServiceServletBase.BATCH_SERVICE_ATTR);
        EventId latest = batchService.getChangelistMetadata().getLatestEventId();
        if (batchService != _batchService) {
            _batchService = batchService;
            // A new or first-seen service starts just past its latest event, so earlier commits
            // are never sent. For example, a latest id of 41 gives 42; with no events at all the
            // cursor is 0.
            _nextEventId = latest != null ? latest.getId() + 1 : 0;
        }
        VersionedContentId previous = null;
        // Reads pages of up to 100 events from the cursor until the cursor passes the latest id
        // read above.
        while (latest != null && _nextEventId <= latest.getId()) {
            ChangelistResult events = batchService.getChangelist(new StdEventId(_nextEventId), 100, false, null);
            // An empty page ends this poll and leaves the cursor as it is, so the next poll asks
            // again from the same id.
            if (events.isEmpty()) {
                return;
            }
            for (EventInfo info : events) {
                // The cursor follows the ids actually returned, so any gap between ids is stepped
                // over.
                _nextEventId = info.getId().getId() + 1;
                ContentId id = info.getContentId();
                VersionedContentId committed = new VersionedContentId(id.getMajor(), id.getMinor(), (int) info.getVersion());
                // Only events of type 2 are sent. Consecutive events for the same version collapse
                // into one CommitEvent, e.g. a commit to views 0 and 1 lists two events but sends
                // once; previous is reset on each call.
                if (info.getEventType() == 2 && !committed.equals(previous)) {
                    _producer.sendEvent(new CommitEvent(committed, null, null));
                    previous = committed;
                }
            }
        }
    }
}
