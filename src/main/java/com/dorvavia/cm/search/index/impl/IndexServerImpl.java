/*
 * Runs a set of search indexes described by content items listed on one config home content,
 * keeping each index up to date from content events and timers. The constructor reads settings,
 * locks the index directory and prepares an event consumer; start() resolves the config ids,
 * builds one IndexContainer per config in settingUpIndices, and starts the timers and event
 * listening. Events and queued objects go into a shared TriggerQueue, which
 * TriggerHandlerTimerTask drains on each poll and hands to every Indexer as one batch. Pausing,
 * rebuilding and rebinding all go through the same name-to-container map, and most CM calls first
 * run updateCaller so the server acts as the configured user.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.application.Application;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.client.CmClientProvider;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.impl.server2client.CacheControl;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.event.CommitEvent;
import com.dorvavia.cm.event.ContentEvent;
import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.event.EventConsumer;
import com.dorvavia.cm.event.EventDispatcher;
import com.dorvavia.cm.event.EventListener;
import com.dorvavia.cm.event.RemoveEvent;
import com.dorvavia.cm.event.WorkflowEvent;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.index.IndexConfig;
import com.dorvavia.cm.search.index.IndexServerLocker;
import com.dorvavia.cm.search.index.RmiEnvironment;
import com.dorvavia.cm.search.index.impl.catchup.CatchUpAllIndicesFactory;
import com.dorvavia.cm.search.index.impl.catchup.CatchUpThreadFactory;
import com.dorvavia.cm.search.index.strategy.IndexStrategy;
import com.dorvavia.cm.search.index.strategy.RemoteSearchableStrategy;
import com.dorvavia.cm.search.index.strategy.SearchServiceStrategy;
import com.dorvavia.cm.search.index.strategy.TimerSchedulingStrategy;
import com.dorvavia.cm.search.index.strategy.TriggerFactoryStrategy;
import com.dorvavia.cm.util.SystemNames;
import com.dorvavia.common.concurrent.AlterableFIFOSemaphore;
import com.dorvavia.common.concurrent.AlterableSemaphoreBean;
import com.dorvavia.common.lang.DorvaviaThread;
import com.dorvavia.indexer.solr.SolrIndexer;
import com.dorvavia.jms.impl.JMSServiceImplMBean;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.DynamicManagedObject;
import com.dorvavia.management.DynamicManagedObjectWrapper;
import com.dorvavia.management.ManagedBeanRegistry;
import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.PEARCMApplication;
import com.dorvavia.pear.RMIRegistry;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.util.ConfigUtil;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.util.ConfigurationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PEAR service managing the search indexes configured on an index config
 * home content. Indexes can be rebuilt using the method
 * {@link #rebuild(String)}.
 * <p>
 * For each {@link IndexConfig} referred from the home content, an
 * {@link IndexStrategy}, an index handler and an indexer are created, and
 * the indexing and async rebuilding run independently.
 * <p>
 * This class starts timer threads to perform the indexing, which run until the
 * application is stopped.
 */
public class IndexServerImpl extends PEARCMApplication implements IndexServer,
        IndexServerImplMBean, EventListener {
    /**
     * Used as the source class name in every logp call, so log records from inner classes also
     * carry this name.
     */
    private static String CLASS = IndexServerImpl.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Set in start(), not in the constructor, so methods that use it before start() has run have
     * no server to call.
     */
    private PolicyCMServer policyCMServer;
    private UserServer userServer;
    private String indexConfigHomeIdString;
    private String userName;
    /**
     * Resolved once, lazily, by updateCaller and reused for every later call.
     */
    private Caller internalCaller;

    private String indexBaseDirPath;
    private File indexDir;
    /**
     * Taken in the constructor on the index directory and released at the end of stop().
     */
    private IndexServerLocker locker;
    /**
     * Null when the home content could not be read, empty when it lists nothing; start() stops
     * setting up indexes in both cases.
     */
    private ContentId[] indexConfigIds;
    private Timer triggerHandlerTimer;
    private RMIRegistry registry;
    /**
     * Guarded by pauseLock; true only between the start and the end of a pause(boolean) call, so a
     * second overlapping pause is refused.
     */
    private boolean pauseCmdInProgress = false;
    /**
     * A dedicated monitor object used only for the pause bookkeeping, held briefly and never while
     * indexers are actually pausing.
     */
    private Object[] pauseLock = new Object[0];

    /**
     * Seconds between runs of the trigger handler timer; also the divisor for
     * forceUpdateSearchServiceInterval.
     */
    private int triggerPollInterval;
    /**
     * Seconds indexQueuedTriggers sleeps after draining a non-empty queue and before indexing it.
     */
    private int triggerHandlingDelay;
    /**
     * Shared daemon timer for every index's RebindTimerTask; created in start() even when no
     * indexes end up configured.
     */
    private Timer rebindTimer;

    /** Mapping index name to the index container with the
     * indexer implementation and associated objects */
    private Map<String, IndexContainer> indexContainerMap = new HashMap<String, IndexContainer>();
    /**
     * Created in start() before the early returns, so queueTrigger has a queue to write to even
     * when indexing is disabled.
     */
    private TriggerQueue triggerQueue;
    /**
     * Counts triggers taken from the queue since start; raised in getQueued and lowered again in
     * reAddToQueue when a batch is put back.
     */
    private long processedTriggers;
    private EventDispatcher dispatcher;
    private EventConsumer eventConsumer;
    /**
     * Optional RemoteIndexServer dependency found among the modules; may be null and is passed on
     * as is to IndexServerStartStopFactory.
     */
    RemoteIndexServer remote;
    /**
     * Number of trigger handler runs between search service updates; see the constructor for how
     * it is derived.
     */
    private int forceUpdateSearchServiceInterval;
    /**
     * Incremented on every trigger handler run and tested modulo forceUpdateSearchServiceInterval.
     */
    private int triggerHandlerRuns;
    /**
     * Throttling semaphore shared by all LuceneIndexHandler instances, sized from the home content
     * in createSemaphore.
     */
    private AlterableFIFOSemaphore semaphore;

    private boolean hasLocalizationSupport;

    private IndexServerDependecy dep;

    /**
     * Aggregate statistics object passed to every index handler alongside that index's own
     * statistics.
     */
    private SearchServiceStatistics allIndexSearchStatistics;
    private IndexServerStartStop indexServerStartStop;

    /*
     * Config values:
     * - indexConfigHomeId, the id of the home content in which the
     * indexconfigs reside.
     * - indexBaseDir, the directory where index files sit
     * - username, the user to run as
     * - localizationSupport, set to true to enable localization support
     * - eventPollInterval, how often we check the event queue
     * - eventHandlingDelay, delay before handling a batch of events
     * 
     * Service references:
     * - RemoteIndexServer, this optional reference is used to control
     * starting and stopping of the index server in conjunction with a
     * remote indexer. MAY BE NULL.
     * 
     */
    public IndexServerImpl(ConfigRead config, Object[] modules, String[] names)
            throws ConfigurationException {
        // Everything below runs inside one try, so any failure, including a missing required
        // setting, surfaces as a ConfigurationException.
        super(config, modules, names);

        try {
            // Resolved from the modules handed to the constructor; null when no RemoteIndexServer
            // module is present.
            remote = (RemoteIndexServer) ConfigUtil.findDependencyOfType(
                    RemoteIndexServer.class, modules);

            userName = config.getString("username");
            hasLocalizationSupport = config.getBoolean("localizationSupport");

            // The false argument allows a missing setting, which returns null here and selects the
            // default directory.
            indexBaseDirPath = config.getString("indexBaseDir", false);
            if (indexBaseDirPath == null) {
                // Default location is a searchindexes folder under the install root.
                indexDir = new File(getInstallRoot(), "searchindexes");
            }
            else {
                indexDir = new File(indexBaseDirPath);
            }

            // An existing path that is a plain file ends the constructor right after logging, so
            // the lock, dispatcher, consumer and poll settings are not set up.
            if (indexDir.exists()) {
                if (!indexDir.isDirectory()) {
                    logger.logp(Level.SEVERE, CLASS, "start", "Index directory "
                            + indexDir.getCanonicalPath()
                            + " is not a directory");
                    return;
                }
            }
            else {
                // Creates the directory and any missing parents so the locker below has a
                // directory to lock.
                indexDir.mkdirs();
            }

            locker = new IndexServerLocker(indexDir);
            // The lock is taken before anything else touches the directory.
            locker.tryLock();

            logger.logp(Level.CONFIG, CLASS, "IndexServer", "Running as '"
                    + userName + "'");

            // The dispatcher module is fetched from the application, and its JMS options are
            // applied only when it is the JMS implementation.
            dispatcher = (EventDispatcher) getApplication().getModule(
                    "EventDispatcher");

            if (dispatcher instanceof JMSServiceImplMBean) {
                // Both JMS options default to false when not configured.
                boolean failsafeJMS = config.getBoolean("failsafeJMS", false);

                logger.logp(Level.CONFIG, CLASS, "IndexServer", "failsafeJMS is "
                        + failsafeJMS);

                ((JMSServiceImplMBean) dispatcher).setFailsafe(failsafeJMS);

                boolean durableJMS = config.getBoolean("durableJMS", false);

                logger.logp(Level.CONFIG, CLASS, "IndexServer", "durableJMS is "
                        + durableJMS);

                ((JMSServiceImplMBean) dispatcher).setDurable(durableJMS);
            }

            // The consumer is only created here; start() attaches this object as listener and
            // starts it once indexes exist.
            eventConsumer = dispatcher.createEventConsumer();

            registry = (RMIRegistry) getModule("RMIRegistry");

            // The home id is read here as a string; it is resolved to content only in start(),
            // after the CM server is available.
            indexConfigHomeIdString = config.getString("indexConfigHomeId",
                    true);

            logger.logp(Level.CONFIG, CLASS, "IndexServer",
                    "Fetching index config from indexConfigHomeId: "
                            + indexConfigHomeIdString);

            // Both intervals are in seconds; start() and indexQueuedTriggers multiply them by 1000
            // for timer and sleep calls.
            triggerPollInterval = config.getInt("eventPollInterval");
            triggerHandlingDelay = config.getInt("eventHandlingDelay");

            // at least 1, so that poll intervals above 120 seconds still update
            forceUpdateSearchServiceInterval = Math.max(1, 120 / triggerPollInterval);

        }
        catch (Exception e) {
            // Wraps checked and unchecked failures alike so the application framework sees a
            // single configuration error type.
            throw new ConfigurationException("Startup failed.", e);
        }
    }

    /**
     * Loads the indexConfigIds from the content list on the home node.
     */
    private ContentId[] getIndexConfigIdsFromHome(String indexConfigHomeIdString) {
        // Any failure, including a null home content from getIndexConfigHomeContent, lands in the
        // catch below and yields null, which start() treats as disabled indexing.
        try {
            // Sets the internal caller before reading content so the read runs as the configured
            // user.
            updateCaller();
            ContentRead indexConfigHome = getIndexConfigHomeContent(indexConfigHomeIdString);
            ContentList indexConfigList = indexConfigHome.getContentList();
            // Array positions match the content list order, so index configs are set up in the
            // order they are listed on the home content.
            ContentId[] indexConfigIds = new ContentId[indexConfigList.size()];
            for (int i = 0; i < indexConfigList.size(); i++) {
                indexConfigIds[i] = indexConfigList.getReferredContentId(i);
            }
            return indexConfigIds;
        }
        catch (Exception e) {
            logger.logp(Level.SEVERE, CLASS, "getIndexConfigIdsFromHome",
                        "Could not get config from index home " + indexConfigHomeIdString, e);
            return null;
        }
    }

    /**
     * Resolves the home id string either as a content id or, failing that, as an external id, and
     * returns null when neither finds content.
     */
    private ContentRead getIndexConfigHomeContent(
            String indexConfigHomeIdString) throws CMException {
        ContentId indexConfigHomeId = null;
        try {
            // A string that does not parse as a content id throws or yields null; both cases fall
            // through to the external id lookup.
            indexConfigHomeId = ContentIdFactory
                    .createContentId(indexConfigHomeIdString);
        }
        catch (Exception e) {
            // not a content id, we will look for external id
        }

        if (indexConfigHomeId == null) {
            indexConfigHomeId = policyCMServer
                    .findContentIdByExternalId(new ExternalContentId(
                            indexConfigHomeIdString));
        }

        if (indexConfigHomeId == null) {
            logger
                    .logp(Level.SEVERE, CLASS, "getIndexConfigIdsFromHome",
                            "Index home content " + indexConfigHomeIdString
                                    + " does not exist on server");
            return null;
        }

        // Only reached with a non-null id; the content itself is fetched under whatever caller is
        // current.
        return policyCMServer.getContent(indexConfigHomeId);
    }

    /**
     * Parses a long, returning the default on null or unparsable input; for example "abc" gives
     * the default.
     */
    private long getAsLong(String str, long defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(str);
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Parses an int, returning the default on null or unparsable input; for example null gives the
     * default and "16" gives 16.
     */
    private int getAsInt(String str, int defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Reads the throttling settings from components on the home content itself, so they can be
     * changed without touching any single index config.
     */
    private AlterableFIFOSemaphore createSemaphore() throws CMException {
        ContentRead configHomeContent = getIndexConfigHomeContent(indexConfigHomeIdString);

        // Missing or non-numeric maxPermits falls back to 32, and a missing timeout to 5000; a
        // value of "8" gives 8 permits.
        int maxPermits = getAsInt(configHomeContent.getComponent("maxPermits",
                "value"), 32);
        long timeout = getAsLong(configHomeContent
                .getComponent("timeout", "value"), 5000);
        return new AlterableFIFOSemaphore(maxPermits, timeout);
    }

    /**
     * Returns null for names not in the map, including indexes that were skipped during setup.
     */
    public ContentId getIndexConfigId(String indexName) {
        IndexContainer container = indexContainerMap.get(indexName);
        if (container != null) {
            return container.getIndexConfigId();
        }
        else {
            return null;
        }
    }

    /**
     * Re-reads the index config policy on every call rather than caching it, and returns null if
     * the name is unknown or the policy cannot be read.
     */
    public String getIndexStrategyClassName(String indexName) {
        ContentId indexConfigId = getIndexConfigId(indexName);
        if (indexConfigId == null) {
            return null;
        }

        IndexConfig indexConfig = getIndexConfig(indexConfigId);

        if (indexConfig == null) {
            return null;
        }

        return indexConfig.getIndexStrategyClassName();
    }

    /**
     * Returns the policy only when it implements IndexConfig; a wrong policy type or any lookup
     * failure is logged at CONFIG level and gives null.
     */
    private IndexConfig getIndexConfig(ContentId configId) {
        try {
            updateCaller();
            Policy policy = policyCMServer.getPolicy(configId);
            if (policy instanceof IndexConfig) {
                return (IndexConfig) policy;
            }
            else {
                logger.logp(Level.CONFIG, CLASS, "getIndexConfig", "Policy for "
                        + configId + " does not implement IndexConfig");
            }
        }
        catch (Exception e) {
            logger.logp(Level.CONFIG, CLASS, "getIndexConfig",
                    "Could not get index config for " + configId, e);
        }

        return null;
    }

    /**
     * Adds <code>trigger</code> to the in-memory queue to make the IndexServer
     * process this trigger during the next event handling interval. This
     * method can be used within the JVM to make the IndexServer use the trigger
     * in future indexing, e.g. if it is an object being cached that is used
     * within the IndexServer. No JMS event will be sent.
     */
    public void queueTrigger(Object trigger) {
        // The trigger is only queued; TriggerHandlerTimerTask picks it up on its next run, and it
        // reaches every indexer in that batch.
        logger.logp(Level.FINEST, CLASS, "queueTrigger", "Trigger " + trigger
                + " arrived to IndexServer");
        triggerQueue.addToQueue(trigger);
    }

    /**
     * Indexes a single trigger immediately in all indexers.
     */
    public void indexTrigger(Object trigger) {
        // Runs in the calling thread and bypasses the queue, calling indexSingleton on each
        // indexer in map order; an exception from one indexer stops the loop for the rest.
        logger.logp(Level.FINEST, CLASS, "indexTrigger", "Indexing " + trigger
                + " ");
        for (String indexName : indexContainerMap.keySet()) {
            IndexContainer indexContainer = indexContainerMap
                    .get(indexName);
            Indexer indexer = indexContainer.getIndexer();
            logger.logp(Level.FINER, CLASS, "indexTrigger",
                    "Start of indexing for trigger '" + trigger + "' in "
                            + indexName);
            indexer.indexSingleton(trigger);
            logger.logp(Level.FINER, CLASS, "indexTrigger",
                    "End of indexing for trigger '" + trigger + "' in "
                            + indexName);
        }
    }

    /**
     * Implements {@link EventListener}.
     */
    public void onEvent(Event event) {
        // Events arrive from the consumer started in start(), and are handled exactly like
        // queueTrigger input: queued for the next trigger handler run.
        logger.logp(Level.FINEST, CLASS, "addToQueue", "Event " + event
                + " arrived to IndexServer");
        triggerQueue.addToQueue(event);
    }

    @Override
    public void start() throws Exception {
        try {
            // The parent start must run first, since the user and policy servers fetched next come
            // from it.
            super.start();

            logger.logp(Level.INFO, CLASS, "start", "Starting IndexServer "
                    + SystemNames.RELEASE_NAME);

            userServer = getUserServer();
            policyCMServer = getPolicyCMServer();
            // Needs policyCMServer and userServer from the two lines above, because it calls
            // updateCaller and reads content.
            indexConfigIds = getIndexConfigIdsFromHome(indexConfigHomeIdString);
            // The rebind timer and trigger queue are created before the early returns below, so
            // later calls to queueTrigger and prepareToStop find them in place.
            rebindTimer = new Timer(true);
            triggerQueue = new TriggerQueue();

            // An unreadable home content ends start() here, before the semaphore, indexes, event
            // consumer and start/stop helper are created.
            if (this.indexConfigIds == null) {
                logger
                        .warning("Failed to read Lucene index config, Lucene indexing disabled.");
                return;
            }

            // An empty content list likewise disables indexing without error.
            if (indexConfigIds.length == 0) {
                logger
                        .info("No Lucene indexes configured, Lucene indexing disabled.");
                return;
            }

            CmClientProvider cmClientProvider = (CmClientProvider) getApplication()
                    .getModule("CmClient");
            CmClient cmClient = cmClientProvider.getCmClient();

            
            updateCaller();

            logger.logp(Level.CONFIG, CLASS, "start", "Using "
                    + indexDir.getCanonicalPath()
                    + " as index base directory ");

            // Must exist before settingUpIndices, because every LuceneIndexHandler is given this
            // semaphore.
            semaphore = createSemaphore();
            // Exposes the semaphore through a management bean named SearchThrottling with no
            // group.
            registerMBean(null, new AlterableSemaphoreBean(semaphore),
                    DetailLevel.INFO, null, "SearchThrottling");

            // dep has to be ready before settingUpIndices, which hands dep.systemDocumentBuilder
            // to each index handler, and before the catch-up factory below.
            this.dep = new IndexServerDependecy().setupDependencies(this, cmClient);

            // Returns the number of fully set up indexes; a config that failed late can still be
            // in the map without being counted.
            int count = settingUpIndices();

            if (indexContainerMap.keySet().size() > 0) {
                // only make sense to run the trigger handler timer if we have any indices
                // to index.
                triggerHandlerTimer = new Timer(true);
                TriggerHandlerTimerTask triggerHandlerTimerTask = new TriggerHandlerTimerTask();
                // Both the first delay and the period are the poll interval in milliseconds; a
                // poll interval of 10 runs the handler after 10000 ms and then every 10000 ms.
                triggerHandlerTimer.schedule(triggerHandlerTimerTask,
                        triggerPollInterval * 1000, triggerPollInterval * 1000);

                try {
                    // The listener is attached before start so no event is delivered to an unset
                    // listener; a failure here is logged and start() continues without events.
                    eventConsumer.setEventListener(this);
                    eventConsumer.start();
                }
                catch (CMException cme) {
                    logger.logp(Level.SEVERE, CLASS, "start",
                            "Couldn't register event listener", cme);
                }
            }
            else {
                logger
                        .logp(Level.WARNING, CLASS, "start",
                                "No indexes configured, no indexing will be performed");
            }

            // The catch-up threads are built from the same dependencies and CM client as the
            // indexes, and are started through the start/stop helper below.
            CatchUpAllIndicesFactory catchUpAllIndecesFactory = new CatchUpAllIndicesFactory(
                    this.dep);
            CatchUpThreadFactory catchUpThreadFactory = new CatchUpThreadFactory(
                    cmClient, catchUpAllIndecesFactory);

            // Created even when no index container was set up, as long as the config list was
            // non-empty.
            indexServerStartStop = new IndexServerStartStopFactory(remote,
                    catchUpThreadFactory).create();
            indexServerStartStop.start();

            logger.logp(Level.INFO, CLASS, "start",
                    "IndexServer started, managing " + count + " indexes");

        }
        catch (Exception e) {
            logger
                    .logp(
                            Level.SEVERE,
                            CLASS,
                            "start",
                            "An exception occured when starting IndexServer. It might not work reliably",
                            e);
            // Rethrows after logging so the application framework sees that start failed.
            throw e;
        }
    }

    /**
     * Looks up the index names for indexes to manage. For each, instantiates
     * an index strategy, the corresponding index storage and indexer.
     *
     */
    private int settingUpIndices() {
        // The aggregate statistics and aggregate index info beans are registered before any index,
        // so they exist even if every config is skipped.
        this.allIndexSearchStatistics = new SearchServiceStatistics();
        registerMBean(null, allIndexSearchStatistics, DetailLevel.INFO, "SearchStatistics",
                "All");

        AggregatedIndexInfo aggregatedIndexInfo = new AggregatedIndexInfo();
        registerMBean(null, aggregatedIndexInfo, DetailLevel.INFO, "IndexInfo", "All");

        int count = 0;

        // Each config is set up inside its own try, so one failing config is logged and the loop
        // moves on to the next.
        for (int i = 0; i < indexConfigIds.length; i++) {
            try {
                ContentId indexConfigId = indexConfigIds[i];

                IndexConfig indexConfig = getIndexConfig(indexConfigId);

                if (indexConfig == null) {
                    logger.logp(Level.WARNING, CLASS, "start",
                            "Could not get index config for " + indexConfigIds[i]
                                                                               + ", skipping");
                    continue;
                }

                String indexName = indexConfig.getIndexName();
                // Index names must be unique; the first config with a given name wins and later
                // ones with the same name are skipped.
                if (indexContainerMap.keySet().contains(indexName)) {
                    logger
                    .logp(Level.WARNING, CLASS, "start",
                            "Index config with name " + indexName
                            + " is already used, skipping config for "
                            + indexConfigIds[i]);
                    continue;
                }

                logger.logp(Level.INFO, CLASS, "start",
                        "Preparing indexer '" + indexName
                                + "', as configured with "
                                + indexConfigIds[i]);

                String indexStrategyClassName = indexConfig
                        .getIndexStrategyClassName();

                IndexStrategy indexStrategy = null;

                try {
                    // The strategy class is loaded by name and built with its no-argument
                    // constructor; any failure skips only this config.
                    indexStrategy = (IndexStrategy) Class.forName(
                            indexStrategyClassName).newInstance();
                }
                catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "start",
                            "Could not create strategy object (with name '"
                                    + indexStrategyClassName
                                    + "') for index '" + indexName
                                    + "', skipping this index config.", e);
                    continue;

                }

                SearchServiceStatistics searchStatistics = new SearchServiceStatistics();
                registerMBean(null, searchStatistics, DetailLevel.INFO,
                        "SearchStatistics", indexName);

                // Each handler gets two statistics targets, its own and the shared aggregate, so
                // every search is counted in both.
                LuceneIndexHandler indexHandler = new LuceneIndexHandler(
                        indexName, indexDir.getCanonicalPath(),
                        getApplication(), getRMIServerPort(), registry,
                        this.semaphore, new SearchServiceStatistics[]{
                                searchStatistics, allIndexSearchStatistics},
                        hasLocalizationSupport, dep.systemDocumentBuilder);

                registerMBean(null, indexHandler.getIndexInfo(),
                        DetailLevel.INFO, "IndexInfo", indexName);

                // Adds this index's info to the aggregate bean registered above, so
                // getNumberOfDocuments covers all set up indexes.
                aggregatedIndexInfo.add(indexHandler.getIndexInfo());

                Indexer indexer = new Indexer(indexStrategy, indexHandler);

                logger.logp(Level.INFO, CLASS, "start",
                        "Adding indexer for '" + indexName
                                + "' index, " + "using index strategy "
                                + indexStrategy.getClass().getName());

                IndexContainer indexContainer = new IndexContainer(indexer,
                        indexConfigId);
                // The container is stored before the timers are scheduled, so a later failure in
                // this iteration leaves the index in the map but uncounted.
                indexContainerMap.put(indexName, indexContainer);

                // Only timer scheduling strategies get an index timer task; the strategy decides
                // the schedule on the container's lazily created timer.
                if (indexStrategy instanceof TimerSchedulingStrategy) {
                    Timer indexTimer = indexContainer.getIndexTimer();
                    IndexTimerTask indexTimerTask = new IndexTimerTask(
                            indexName);
                    ((TimerSchedulingStrategy) indexStrategy).scheduleIndexing(
                            indexTimer, indexTimerTask);
                    indexContainer.setIndexTimerTask(indexTimerTask);
                }
                if (indexStrategy instanceof RemoteSearchableStrategy) {
                    // Set up rebinding timer
                    int rebindInterval = ((RemoteSearchableStrategy) indexStrategy)
                            .getRebindInterval();
                    // A positive interval schedules periodic rebinding; zero or a negative value
                    // skips the timer.
                    if (rebindInterval > 0) {
                        RebindTimerTask rebindTimerTask = new RebindTimerTask(
                                indexName);

                        logger.logp(Level.INFO, CLASS, "start",
                                "Scheduling searcher rebind for  '" + indexName
                                        + "' every " + rebindInterval
                                        + " second(s)");
                        // First rebind after 5000 ms, then every interval; an interval of 60 gives
                        // a period of 60000 ms.
                        rebindTimer.schedule(rebindTimerTask, 5000,
                                rebindInterval * 1000);

                        indexContainer.setRebindTimerTask(rebindTimerTask);
                    }
                    else {
                        logger
                                .logp(
                                        Level.INFO,
                                        CLASS,
                                        "start",
                                        "Rebind interval is less than or 0, will not use RemoteSearchable for '"
                                                + indexName + "'");
                    }

                    // And connect the RemoteSearchable immediately
                    updateRemoteSearchable(indexName);
                }
                else {
                    logger
                            .logp(Level.INFO, CLASS, "start",
                                    "IndexStrategy "
                                            + indexStrategy
                                            + " for '"
                                            + indexName
                                            + "' does not "
                                            + "implement RemoteSearchableStrategy, "
                                            + "will not use RemoteSearchable");
                }

                // Counted only when every step above succeeded for this config.
                count++;

            }
            catch (Exception e) {
                logger.logp(Level.SEVERE, CLASS, "start",
                        "Couldn't create and initialize indexer for "
                                + indexConfigIds[i], e);
            }

        }


        return count;
    }

    /**
     * Skips a rebuild when one is already running for that index; names not in the map fall back
     * to the Solr indexer when equal, ignoring case, to "solr-index".
     */
    public void rebuild(final String indexName, boolean async) {
        try {
            logger.logp(Level.INFO, CLASS, "rebuild",
                    "Rebuild requested for index '" + indexName + "'");

            // Sets the caller in the requesting thread; the asynchronous thread below does not
            // call updateCaller itself.
            updateCaller();

            IndexContainer indexContainer = indexContainerMap.get(indexName);
            if (indexContainer != null) {
                final Indexer indexer = indexContainer.getIndexer();
                if (!indexer.isRebuildInProgress()) {
                    if (async) {
                        // The runnable never lets an ordinary failure escape, but rethrows JVM
                        // errors and other Errors so the rebuild thread ends with them.
                        Runnable r = new Runnable() {
                            public void run() {
                                try {
                                    indexer.rebuild();
                                    logger.logp(Level.INFO, CLASS, "rebuild",
                                            "Asynchronous index rebuild finished for '"
                                                    + indexer.getName() + "'");
                                }
                                catch (Indexer.IndexerPausedException e) {
                                    logger.logp(
                                            Level.WARNING,
                                            CLASS,
                                            "rebuild",
                                            "Indexer is currently paused, can not perform async rebuild",
                                            e);
                                }
                                catch (RuntimeException e) {
                                    logger.logp(Level.SEVERE, CLASS, "rebuild",
                                            "RuntimeException caught while performing async rebuild",
                                            e);
                                }
                                catch (LinkageError e) {
                                    logger.logp(Level.SEVERE, CLASS, "rebuild",
                                            "LinkageError caught while performing async rebuild. Please check the classpath. ",
                                            e);
                                }
                                catch (VirtualMachineError e) {
                                    logger.logp(Level.SEVERE, CLASS, "rebuild",
                                            "VirtualMachineError caught while performing async rebuild. Will rethrow, thread will die.",
                                            e);
                                    throw e;
                                }
                                catch (Error e) {
                                    logger.logp(Level.SEVERE, CLASS, "rebuild",
                                            "Error caught while performing async rebuild. Will rethrow, thread will die.",
                                            e);
                                    throw e;
                                }
                                catch (Throwable t) {
                                    logger.logp(Level.WARNING, CLASS, "rebuild",
                                            "Throwable caught while performing async rebuild",
                                            t);
                                }
                            }
                        };
                        Thread thread = new DorvaviaThread(r,
                        "IndexServer rebuild thread");
                        thread.start();
                        logger.logp(Level.INFO, CLASS, "rebuild",
                                "Asynchronous index rebuild started for '"
                                        + indexName + "'");
                    }
                    else {
                        logger.logp(Level.INFO, CLASS, "rebuild",
                                "Synchronous index rebuild started for '"
                                        + indexName + "'");
                        // Runs in the caller's thread; any exception from it is logged by the
                        // outer catch rather than thrown to the caller.
                        indexer.rebuild();
                        logger.logp(Level.INFO, CLASS, "rebuild",
                                "Synchronous index rebuild finished for '"
                                        + indexName + "'");
                    }
                }
                else {
                    logger
                            .logp(
                                    Level.INFO,
                                    CLASS,
                                    "rebuild",
                                    "Index rebuild is already in progress for '"
                                            + indexName + "', skipping");
                }
            }
            else if ("solr-index".equalsIgnoreCase(indexName)) {
                SolrIndexer solrIndexer =
                    (SolrIndexer) ApplicationFactory.getNewStyleApplication().getApplicationComponent("index_solrClient");

                if(solrIndexer != null) {
                    // Runs the Solr full reindex in the calling thread.
                    solrIndexer.getIndexManager().reindexAll();
                }
                else {
                    logger.info("Solr index rebuild failed, no such application component");
                }
            }
            else {
                logger.logp(Level.INFO, CLASS, "rebuild",
                        "Could not find existing index with name '" + indexName
                                + "'");
            }
        }
        catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "rebuild",
                    "Exception when rebuilding index '" + indexName + "'", e);
        }
    }

    /**
     * Convenience form that always rebuilds synchronously.
     */
    public void rebuild(String indexName) {
        rebuild(indexName, false);
    }


    /**
     * The name must be a key of the container map; there is no null check before the container is
     * used.
     */
    public void updateRemoteSearchable(String indexName) {
        updateCaller();

        IndexContainer indexContainer = indexContainerMap.get(indexName);
        Indexer indexer = indexContainer.getIndexer();
        indexer
                .rebindRemoteSearchable(registry, indexContainer
                        .getIndexStrategy());
    }

    public RmiEnvironment getRmiEnvironment() {
        return registry.getRmiEnvironment();
    }

    /**
     * Same precondition as updateRemoteSearchable: the name must belong to a set up index.
     */
    public void unbindRemoteSearchable(String indexName) {
        updateCaller();

        IndexContainer indexContainer = indexContainerMap.get(indexName);
        Indexer indexer = indexContainer.getIndexer();
        indexer.unbindRemoteSearchable(indexContainer.getIndexStrategy());
    }

    /**
     * Stops the inputs first, events and the trigger and rebind timers, and only then pauses the
     * indexers, so no new batch starts while they pause.
     */
    public void prepareToStop() {
        logger
                .info("Preparing to stop IndexServer (can take some time if currently rebuilding or optimizing index)");

        try {
            eventConsumer.stop();
        }
        catch (CMException cme) {
            logger.logp(Level.SEVERE, CLASS, "start",
                    "Could not unregister from event listener", cme);
        }

        if (triggerHandlerTimer != null) {
            triggerHandlerTimer.cancel();
        }

        if (rebindTimer != null) {
            rebindTimer.cancel();
        }

        // Passing true skips the rebuild check, so a running rebuild does not make this call
        // throw.
        pause(true);

        logger.info("IndexServer prepared for stopping");
    }

    @Override
    public void stop() {
        logger.logp(Level.INFO, CLASS, "stop", "Stopping IndexServer "
                + SystemNames.RELEASE_NAME);

        // Each container's index timer is cancelled before its indexer is shut down; getIndexTimer
        // creates a timer on demand, so containers without scheduled indexing get one created here
        // and cancelled at once.
        for (String indexName : indexContainerMap.keySet()) {
            IndexContainer indexContainer = indexContainerMap.get(indexName);
            indexContainer.getIndexTimer().cancel();

            Indexer indexer = indexContainer.getIndexer();
            indexer.shutdown(indexContainer.getIndexStrategy());
        }

        // The parent stop runs after the indexers are shut down.
        super.stop();

        try {
            // Null when start() returned early or failed before creating the helper.
            if (indexServerStartStop != null) {
                indexServerStartStop.stop();
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to stop IndexServer correctly.", e);
        }

        try {
            // Releasing the lock is the last step, after every index has been shut down; a failure
            // is only logged.
            locker.releaseLock();
        }
        catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "stop",
                    "Could not release index server lock.");
        }

        logger.logp(Level.INFO, CLASS, "stop", "IndexServer stopped");
    }

    /**
     * Implements the interface IndexServer
     *
     * @return A sorted array of the names of the managed indexes, usable in
     *         rebuild(String).
     */
    public String[] getIndexNames() {
        // Copies the keys and sorts them, since HashMap iteration order is unspecified; for
        // example keys {"b", "a"} return ["a", "b"].
        String[] names = new String[indexContainerMap.size()];
        int i = 0;
        for (String name : indexContainerMap.keySet()) {
            names[i++] = name;
        }
        Arrays.sort(names);

        return names;
    }

    public void rebindSearchService(String indexName) {
        // Fails with a RuntimeException via getIndexer if the name is unknown.
        Indexer indexer = getIndexer(indexName);

        indexer.rebindSearchService();
    }

    public void unbindSearchService(String indexName) {
        Indexer indexer = getIndexer(indexName);

        indexer.unbindSearchService();
    }

    /**
     * Unlike getIndexConfigId, an unknown name throws instead of returning null.
     */
    public Indexer getIndexer(String indexName) {

        updateCaller();

        IndexContainer indexContainer = indexContainerMap.get(indexName);
        if (indexContainer != null) {
            Indexer indexer = indexContainer.getIndexer();
            return indexer;
        }
        else {
            throw new RuntimeException("No index found for " + indexName);
        }
    }

    /**
     * Joins the sorted registry names with a comma and a line break, for example ["b", "a"] gives
     * "a, \nb"; an empty registry gives an empty string.
     */
    public String listRegistry() {
        try {
            updateCaller();
            List registryList = registry.listAsList();
            Collections.sort(registryList);

            Iterator iter = registryList.iterator();

            String result = "";
            while (iter.hasNext()) {
                String name = (String) iter.next();
                result += name;

                if (iter.hasNext()) {
                    result += ", \n";
                }
            }

            return result;
        }
        catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "listRegistry",
                    "Could not list registry contents", e);
            // Any failure is logged and rethrown as unchecked, so callers see the error.
            throw new RuntimeException(e);
        }
    }

    public synchronized long getProcessedTriggers() {
        return processedTriggers;
    }

    /**
     * Indexes all triggers in the trigger queue, in all indexers.
     */
    public void indexQueuedTriggers() {
        // Takes the whole queue at once, adds any extra triggers the strategies supply, and passes
        // the same list to each indexer in turn.
        updateCaller();

        // getQueued swaps in a fresh list, so triggers arriving from here on go to the next run
        // rather than this batch.
        List<Object> triggerList = triggerQueue.getQueued();

        for (IndexContainer indexContainer : indexContainerMap.values()) {
            IndexStrategy indexStrategy = indexContainer.getIndexStrategy();
            if (indexStrategy instanceof TriggerFactoryStrategy) {
                // Extra triggers may be a single object or a Collection; a collection is flattened
                // into the batch, and null adds nothing.
                Object additionalTrigger = ((TriggerFactoryStrategy) indexStrategy)
                        .getAdditionalTriggers(indexContainer.getIndexer()
                                .getIndexHandler());

                if (additionalTrigger != null) {
                    if (additionalTrigger instanceof Collection) {
                        triggerList.addAll((Collection) additionalTrigger);
                    }
                    else {
                        triggerList.add(additionalTrigger);
                    }
                }
            }
        }

        int size = triggerList.size();

        // Nothing to index: no sleep, no cache clearing and no indexer call.
        if (size == 0) {
            return;
        }

        if (triggerHandlingDelay > 0) {
            try {
                // The delay is in seconds; a value of 3 sleeps 3000 ms, and triggers queued
                // meanwhile wait for the following run.
                Thread.sleep(triggerHandlingDelay * 1000);
            }
            catch (Exception e) {
                logger.logp(Level.SEVERE, CLASS, "indexQueuedTriggers",
                        "Could not sleep", e);
            }
        }

        logger.logp(Level.FINE, CLASS, "indexQueuedTriggers", ""
                + size + " triggers queued to process, in total "
                + processedTriggers + " triggers to process since start");

        // The contents string is only built when FINER is enabled, since it walks the whole batch.
        if (logger.isLoggable(Level.FINER)) {
            String queueContents = "";
            Iterator<Object> logIter = triggerList.iterator();
            while (logIter.hasNext()) {
                queueContents += logIter.next();
                if (logIter.hasNext()) {
                    queueContents += ", ";
                }
            }
            logger.logp(Level.FINER, CLASS, "indexQueuedTriggers",
                    "Index queue contents: " + queueContents);
        }

        // Cache entries are refreshed or removed before any indexer runs, so the indexers read
        // current content for the affected ids.
        for (Object trigger : triggerList) {
            if (trigger instanceof Event) {
                clearCache((Event) trigger);
            }
        }

        // Every indexer gets the same read-only view, so none can change the batch the others see.
        List<Object> immutableTriggerList = Collections
                .unmodifiableList(triggerList);

        for (String indexName : indexContainerMap.keySet()) {
            IndexContainer indexContainer = indexContainerMap.get(indexName);
            Indexer indexer = indexContainer.getIndexer();
            logger.logp(Level.FINER, CLASS, "indexQueuedTriggers", "Indexer "
                    + "'" + indexName + "'" + " start indexing triggers "
                    + triggerList);
            try {
                indexer.indexBatch(immutableTriggerList);
            }
            catch (Indexer.IndexerPausedException e) {
                logger
                        .logp(
                                Level.FINE,
                                CLASS,
                                "indexQueuedTriggers",
                                "Tried to indexBatch while indexer '"
                                        + indexName + "'" + " was paused,"
                                        + " readding triggers to queue", e);

                triggerQueue.reAddToQueue(triggerList.iterator());

                return;
            }
            logger.logp(Level.FINER, CLASS, "indexQueuedTriggers", "Indexer "
                    + "'" + indexName + "'" + " done indexing triggers "
                    + triggerList);
        }

        logger.logp(Level.FINER, CLASS, "indexQueuedTriggers",
                "Finished processing of queued triggers");
    }

    /**
     * <p>
     * Pauses all indexers, putting the IndexServer in read-only mode. Fails
     * with an {@link IllegalStateException} if an index is being rebuilt.
     * </p>
     * <p>
     * All indexers are first marked as "aboutToPause" while holding
     * <code>pauseLock</code>, which is only taken briefly at the start and at
     * the end of the command, not while the indexers are being paused.
     * </p>
     * <p>
     * The boolean <code>pauseCmdInProgress</code> is true while a pause
     * command is in progress; a second pause command issued meanwhile results
     * in an {@link IllegalStateException}.
     * </p>
     */
    public void pause() {
        // Public pause refuses to run while any index is rebuilding.
        this.pause(false);
    }

    /**
     * Runs in three phases: an unlocked rebuild check, a short locked phase marking every indexer
     * about to pause, and an unlocked phase that pauses each indexer.
     */
    protected void pause(boolean waitForRebuild) {
        for (IndexContainer container : this.indexContainerMap.values()) {
            if (waitForRebuild == false
                && container.getIndexer().isRebuildInProgress()) {
                throw new IllegalStateException(
                        "Can not pause while rebuilding index");
            }
        }

        // The flag check and the marking happen under one lock so two concurrent pause calls
        // cannot both pass.
        synchronized (pauseLock) {
            if (this.pauseCmdInProgress) {
                throw new IllegalStateException(
                        "pause() command already in progress");
            }

            this.pauseCmdInProgress = true;

            for (IndexContainer container : this.indexContainerMap.values()) {
                container.getIndexer().setAboutToPauseStatus(true);
            }

        }

        // The finally clause always clears the about-to-pause marks and the flag, even if one
        // indexer's pause throws; indexers paused before the failure stay paused.
        try {
            for (IndexContainer container : this.indexContainerMap.values()) {
                container.getIndexer().pause();
            }
            logger.info("IndexServer is now in READ-ONLY mode");
        }
        finally {
            synchronized (pauseLock) {
                for (IndexContainer container : this.indexContainerMap
                        .values()) {
                    container.getIndexer().setAboutToPauseStatus(false);
                }
                this.pauseCmdInProgress = false;
            }
        }
    }

    /**
     * Clears the about-to-pause marks under the lock first, then resumes each indexer outside it.
     */
    public void resume() {

        synchronized (pauseLock) {
            for (IndexContainer container : this.indexContainerMap.values()) {
                container.getIndexer().setAboutToPauseStatus(false);
            }
        }
        for (IndexContainer container : this.indexContainerMap.values()) {
            container.getIndexer().resume();
        }
        logger.info("IndexServer has now resumed to WRITABLE mode again");
    }

    /**
     * Reports paused as soon as any single indexer is paused; with no indexes it returns false.
     */
    public boolean isPaused() {
        for (IndexContainer container : this.indexContainerMap.values()) {
            if (container.getIndexer().isPaused()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds everything that belongs to one index: its indexer, the config content id and the timer
     * tasks scheduled for it.
     */
    class IndexContainer {
        private Indexer indexer;
        private ContentId indexConfigId;
        private Timer indexTimer;
        private RebindTimerTask rebindTimerTask;
        private IndexTimerTask indexTimerTask;

        IndexContainer(Indexer indexer, ContentId indexConfigId) {
            this.indexer = indexer;
            this.indexConfigId = indexConfigId;
        }

        ContentId getIndexConfigId() {
            return indexConfigId;
        }

        Indexer getIndexer() {
            return indexer;
        }

        /**
         * The strategy is not stored separately; it is always read from the indexer.
         */
        IndexStrategy getIndexStrategy() {
            return indexer.getIndexStrategy();
        }

        RebindTimerTask getRebindTimerTask() {
            return rebindTimerTask;
        }

        void setRebindTimerTask(RebindTimerTask rebindTimerTask) {
            this.rebindTimerTask = rebindTimerTask;
        }

        IndexTimerTask getIndexTimerTask() {
            return indexTimerTask;
        }

        void setIndexTimerTask(IndexTimerTask indexTimerTask) {
            this.indexTimerTask = indexTimerTask;
        }

        /**
         * Creates a daemon timer on first use, so only containers that ask for it get one.
         */
        Timer getIndexTimer() {
            if (indexTimer == null) {
                indexTimer = new Timer(true);
            }

            return indexTimer;
        }
    }

    /**
     * Only commit, workflow and remove events affect the cache; other triggers are left alone.
     */
    private void clearCache(Event event) {
        try {
            updateCaller();

            if (event instanceof CommitEvent || event instanceof WorkflowEvent
                    || event instanceof RemoveEvent) {
                ContentId id = ((ContentEvent) event).getContentId();

                // A content remove event drops the id from the cache; any other handled event
                // refreshes it only if already cached.
                if (event instanceof RemoveEvent
                    && ((RemoveEvent) event).isContentRemoveEvent()) {
                    ((CacheControl) policyCMServer).removeFromCache(id);
                }
                else {
                    ((CacheControl) policyCMServer).refreshContentIfInCache(id);
                }
            }
        }
        catch (Exception e) {
            // A failure, such as a server that is not a CacheControl, is logged and does not stop
            // indexing.
            logger.logp(Level.WARNING, CLASS, "clearCache",
                    "Could not clear cache for content id", e);
        }
    }

    private void printStats() {
        Runtime runtime = Runtime.getRuntime();

        long free = runtime.freeMemory();
        long total = runtime.totalMemory();
        // Allocated memory is total minus free; for example 512 MB total and 128 MB free gives 384
        // MB allocated.
        long allocated = total - free;

        logger.logp(Level.FINEST, CLASS, "printStats", System
                .currentTimeMillis()
                + " freemem "
                + free
                + " totalmem "
                + total
                + " allocmem " + allocated + " bytes");
    }

    /**
     * Looks up the configured user once and then sets it as the current caller on every call,
     * since these methods run on several timer and rebuild threads.
     */
    private void updateCaller() {
        try {
            if (internalCaller == null) {
                internalCaller = new Caller(userServer.getUserByLoginName(
                        userName).getUserId());

                logger.logp(Level.INFO, CLASS, "updateCaller", "Set user '"
                        + userName + "' as caller " + internalCaller);
            }

            policyCMServer.setCurrentCaller(internalCaller);
        }
        catch (Exception e) {
            // Failures are logged but not thrown, so the caller setting is left unchanged and the
            // calling method goes on.
            logger.logp(Level.SEVERE, CLASS, "updateCaller",
                    "Could not update caller", e);
        }
    }

    /**
     * All access to the list is synchronized on this queue object, so event delivery and the
     * trigger handler can use it from different threads.
     */
    private class TriggerQueue {
        private LinkedList<Object> internalTriggerQueue = new LinkedList<Object>();

        TriggerQueue() {
        }

        public synchronized void addToQueue(Object trigger) {
            logger.logp(Level.FINEST, CLASS, "addToQueue", "Trigger "
                    + trigger + " added to IndexServer in-memory queue");

            // New triggers go to the tail, so batches keep arrival order.
            internalTriggerQueue.addLast(trigger);
        }

        /**
         * Puts the triggers first in the queue again, keeping their order.
         * This is used if the triggers can not be indexed right now for some reason.
         */
        public synchronized void reAddToQueue(Iterator<Object> triggers) {
            // Inserting at 0, 1, 2 keeps the returned triggers in their original order ahead of
            // anything queued since; for example putting back [a, b] into [c] gives [a, b, c].
            int index = 0;

            while(triggers.hasNext()) {
                internalTriggerQueue.add(index++, triggers.next());
                // Undoes the count added by getQueued for each trigger put back.
                processedTriggers--;
            }
        }


        public synchronized List<Object> getQueued() {
            // Hands the current list to the caller and replaces it, so the caller owns the
            // returned list and may add to it without affecting the queue.
            List<Object> currentQueue = internalTriggerQueue;
            internalTriggerQueue = new LinkedList<Object>();

            processedTriggers += currentQueue.size();

            return currentQueue;
        }

    }

    private class RebindTimerTask extends TimerTask {
        private String indexName = null;

        RebindTimerTask(String indexName) {
            this.indexName = indexName;
        }

        /**
         * Rebinds the index on each timer tick; ordinary failures are logged so the shared rebind
         * timer keeps running, while JVM errors and other Errors are rethrown.
         */
        @Override
        public void run() {
            try {
                updateRemoteSearchable(indexName);
            }
            catch (Indexer.IndexerPausedException e) {
                logger
                        .logp(
                                Level.FINE,
                                CLASS + ".RebindTimerTask",
                                "run",
                                "Indexer '"
                                        + indexName
                                        + "' is currently paused", e);
            }
            catch (RuntimeException e) {
                logger
                        .logp(
                                Level.SEVERE,
                                CLASS + ".RebindTimerTask",
                                "run",
                                "RuntimeException caught while updating remote searchable for '"
                                        + indexName + "'", e);
            }
            catch (LinkageError e) {
                logger
                        .logp(
                                Level.SEVERE,
                                CLASS + ".RebindTimerTask",
                                "run",
                                "LinkageError caught while updating remote searchable for '"
                                        + indexName + "'. Please check the classpath", e);
            }
            catch (VirtualMachineError e) {
                logger
                        .logp(
                                Level.SEVERE,
                                CLASS + ".RebindTimerTask",
                                "run",
                                "VirtualMachineError while updating remote searchable for '"
                                        + indexName + "'. Will rethrow, thread will die.", e);
                throw e;

            }
            catch (Error e) {
                logger
                        .logp(
                                Level.SEVERE,
                                CLASS,
                                ".RebindTimerTask",
                                "Error caught while updating remote searchable for '"
                                        + indexName + "'. Will rethrow, thread will die.", e);
                throw e;
            }
            catch (Throwable t) {
                logger
                        .logp(
                                Level.SEVERE,
                                CLASS + ".RebindTimerTask",
                                "run",
                                "Throwable caught while updating remote searchable for '"
                                        + indexName + "'", t);
            }
        }
    }

    private class IndexTimerTask extends TimerTask {
        private String indexName = null;

        IndexTimerTask(String indexName) {
            this.indexName = indexName;
        }

        /**
         * Indexes the current time as a trigger on the strategy's schedule, skipping the run while
         * the indexer is paused.
         */
        @Override
        public void run() {
            try {
                logger.logp(Level.INFO, CLASS, "indexOnSchedule",
                        "Scheduled indexing for index '" + indexName + "'");

                // Timer threads set the caller themselves before touching CM content.
                updateCaller();

                // Memory stats are only gathered when FINEST logging is on.
                if (logger.isLoggable(Level.FINEST)) {
                    printStats();
                }

                IndexContainer indexContainer = indexContainerMap
                        .get(indexName);
                Indexer indexer = indexContainer.getIndexer();

                if (!indexer.isPaused()) {
                    // A Date object is the trigger for scheduled indexing; the indexer decides
                    // what to do with it.
                    indexer.indexSingleton(new Date());
                }
            }
            catch (Indexer.IndexerPausedException e) {
                logger.logp(Level.FINE, CLASS + ".IndexTimerTask", "run",
                        "Indexer '"
                                + indexName + "' is currently paused", e);
            }
            catch (RuntimeException e) {
                logger
                        .logp(
                                Level.SEVERE,
                                CLASS + ".IndexTimerTask",
                                "run",
                                "RuntimeException caught while performing timed indexing for '"
                                        + indexName + "'", e);
            }
            catch (LinkageError e) {
                logger
                        .logp(
                                Level.SEVERE,
                                CLASS + ".IndexTimerTask",
                                "run",
                                "LinkageError caught while performing timed indexing for '"
                                    + indexName + "'. Please check the classpath.", e);
            }
            catch (VirtualMachineError e) {
                logger
                        .logp(
                                Level.SEVERE,
                                CLASS + ".IndexTimerTask",
                                "run",
                                "VirtualMachineError while performing timed indexing for '"
                                        + indexName + "'. Will rethrow, thread will die.", e);
                throw e;
            }
            catch (Error e) {
                logger
                        .logp(
                                Level.SEVERE,
                                CLASS,
                                ".IndexTimerTask",
                                "Error caught while performing timed indexing for '"
                                        + indexName + "'. Will rethrow, thread will die.", e);
                throw e;
            }
            catch (Throwable t) {
                logger
                        .logp(
                                Level.SEVERE,
                                CLASS + ".IndexTimerTask",
                                "run",
                                "Throwable caught while performing timed indexing for '"
                                        + indexName + "'", t);
            }
        }
    }

    private class TriggerHandlerTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                // While paused, queued triggers stay in the queue until a later run.
                if (!isPaused()) {
                    indexQueuedTriggers();
                }

                // Post-increment makes run 0 update at once; with an interval of 4, runs 0, 4, 8
                // update, even while paused.
                if (triggerHandlerRuns++ % forceUpdateSearchServiceInterval == 0) {
                    for (IndexContainer container : indexContainerMap.values()) {
                        IndexStrategy indexStrategy = container
                                .getIndexStrategy();

                        Indexer indexer = container.getIndexer();

                        // Only strategies that implement SearchServiceStrategy and say yes get
                        // their search service updated.
                        if (indexStrategy instanceof SearchServiceStrategy
                                && ((SearchServiceStrategy) indexStrategy)
                                        .updateSearchService()) {
                            indexer.updateSearchService(indexStrategy);
                        }
                    }
                }
            }
            catch (Indexer.IndexerPausedException e) {
                logger.logp(
                        Level.FINE,
                        CLASS + ".TriggerHandlerTimerTask", "run",
                        "Indexer is currently paused", e);
            }
            catch (RuntimeException e) {
                logger.logp(Level.SEVERE, CLASS + ".TriggerHandlerTimerTask",
                        "run",
                        "RuntimeException caught in trigger handling thread",
                        e);
            }
            catch (LinkageError e) {
                logger.logp(Level.SEVERE, CLASS + ".TriggerHandlerTimerTask",
                        "run",
                        "LinkageError caught in trigger handling thread. Please check the classpath. ",
                        e);
            }
            catch (VirtualMachineError e) {
                logger.logp(Level.SEVERE, CLASS + ".TriggerHandlerTimerTask",
                        "run",
                        "VirtualMachineError in trigger handling thread. Will rethrow, thread will die.",
                        e);
                throw e;
            }
            catch (Error e) {
                logger.logp(Level.SEVERE, CLASS,
                        ".TriggerHandlerTimerTask",
                        "Error caught in trigger handling thread. Will rethrow, thread will die.",
                        e);
                throw e;
            }
            catch (Throwable t) {
                logger.logp(Level.SEVERE, CLASS + ".TriggerHandlerTimerTask",
                        "run", "Throwable caught caught in trigger handling thread",
                        t);
            }
        }
    }
    /**
     * Builds a bean name from host, application, the fixed module and component, and whichever of
     * level, group and name are non-null, then registers the bean under it.
     */
    private void registerMBean(
            Class<DynamicManagedObject> interfejs, Object bean, DetailLevel level, String group,
            String name) {
        Application app = ApplicationFactory.getNewStyleApplication();
        ManagedBeanRegistry mBeanRegistry = app.getManagedBeanRegistry();

        StandardManagedBeanName beanName = new StandardManagedBeanName();
        beanName.set("host", app.getHostname().getDomainlessHostname());
        beanName.set("application", app.getName());
        beanName.set("module", "search");
        beanName.set("component", "server");
        if (null != level) {
            beanName.set("detailLevel", level.toString());
        }
        if (null != group) {
            beanName.set("group", group);
        }
        if (null != name) {
            beanName.set("name", name);
        }

        try {
            // Removes any bean already under this name first, so registering again replaces it; a
            // failure here just means there was none.
            mBeanRegistry.unregisterManagedBean(beanName);
        }
        catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "No previous mbean " + beanName + " to " +
                           "unregister");
            }
        }
        try {
            // With no interface given, the bean is wrapped as a DynamicManagedObject; every call
            // in this class passes null.
            if (null == interfejs) {
                mBeanRegistry.registerManagedBean(beanName, new DynamicManagedObjectWrapper(
                        bean), DynamicManagedObject.class);
            }
            else {
                mBeanRegistry.registerManagedBean(beanName, bean, interfejs);
            }
        }
        catch (Exception e) {
            // Registration failure is logged and does not stop the server.
            logger.log(Level.WARNING,
                       "Unable to register mbean '" + beanName + "' in index server.",
                       e);
        }
    }

    /**
     * Management view summing document counts over every index added during setup.
     */
    public static class AggregatedIndexInfo {
        List<LuceneIndexHandler.IndexInfo> indexInfos =
            Collections.synchronizedList(new ArrayList<LuceneIndexHandler.IndexInfo>());

        public void add(LuceneIndexHandler.IndexInfo indexInfo) {
            indexInfos.add(indexInfo);
        }

        /**
         * Any index reporting -1 makes the whole sum -1; for example counts 10, -1, 5 give -1,
         * while 10 and 5 give 15.
         */
        public int getNumberOfDocuments() {
            int sum = 0;
            for (LuceneIndexHandler.IndexInfo indexInfo : indexInfos) {
                int numberOfDocuments = indexInfo.getNumberOfDocuments();
                if (-1 == numberOfDocuments) {
                    return -1;
                }
                sum += numberOfDocuments;
            }

            return sum;
        }
    }

    /**
     * Parses each string into a content id and asks the Solr index manager to reindex exactly
     * those contents.
     */
    @Override
    public void reindex(String... contentIds) {
        List<ContentId> contents = new ArrayList<ContentId>();
        for (String cId : contentIds) {
            contents.add(ContentIdFactory.createContentId(cId));
        }
        // Looked up from the application on each call rather than held in a field.
        SolrIndexer solrIndexer =
            (SolrIndexer) ApplicationFactory.getNewStyleApplication().getApplicationComponent("index_solrClient");
        solrIndexer.getIndexManager().reindexAll(contents);
    }

    @Override
    public void offlineReindexUntil(String eventId) {
        SolrIndexer solrIndexer =
            (SolrIndexer) ApplicationFactory.getNewStyleApplication().getApplicationComponent("index_solrClient");
        solrIndexer.getIndexManager().offlineReindexUntil(eventId);
    }
}
