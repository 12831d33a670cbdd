/*
 * Runs a statistics manager in one of two modes, decided only by whether a remote manager handle
 * is present: a server reads messages and can export itself over RMI, while a client pulls its
 * configuration, analyzer contexts, time bin groups and selections from the remote manager when it
 * lacks them locally. The module-array constructor sets up in a fixed order: base init,
 * dependencies such as the remote handle and RMI binding, configuration, analyzers and computers,
 * then postInit. Groups fetched remotely are stamped with the local fetch time, and open ones
 * older than remoteGroupAllowedAge are fetched again. Remote failures during lookups surface as
 * RuntimeException.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.RMIRegistry;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.application.LocaleConfig;
import com.dorvavia.statistics.message.MessageServer;
import com.dorvavia.statistics.message.logging.LogMsgComputer;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.util.ConfigurationException;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManagerServerImpl extends ManagerBaseImpl
    implements ManagerServerImplMBean
{
    protected static final String CLASS = ManagerServerImpl.class
            .getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Non-null makes this manager a client; isClient and isServer both derive from this field
     * alone.
     */
    private ManagerRemoteSupport remoteSupport;
    /**
     * The exported RMI view of this manager, set by bindInto and closed and cleared in stop.
     */
    private ManagerRemoteSupportImpl srvRemoteSupport;
    private String name;
    private String remoteName;
    /**
     * Set by init from the application's default RMI port and used as the export port of
     * srvRemoteSupport.
     */
    private int rmiServerPort = 0;

    public ManagerServerImpl(ConfigRead config, Object[] modules)
            throws ConfigurationException,
            RemoteException
    {
        // The superclass call must come first, so the message server and calendar are found by
        // static scans of modules; either is null when no module of that type is supplied.
        super(getMessageServer(modules), getCalendar(modules),
                config.getFile(CONFIG_STORAGE_DIRECTORY).getAbsolutePath());

        this.name = config.getString("name");
        init(modules, config);
    }

    public ManagerServerImpl(ConfigRead config, ManagerRemoteSupport remote)
    throws ConfigurationException, RemoteException
    {
        // Passing the remote handle as the only module yields a client with no message server and
        // a null calendar.
        this(config, new Object [] { remote });
    }

    /**
     * Order matters: init sets the RMI port that bindInto exports on, handleDependencies sets the
     * remoteSupport that configure checks, and analyzers are registered only after configuration
     * is in place.
     */
    protected void init(Object[] modules, ConfigRead config)
        throws ConfigurationException
    {
        init();
        handleDependencies(modules, config);
        configure(config);
        handleModules(modules);
        postInit();
    }

    protected void handleDependencies(Object[] modules, ConfigRead config)
        throws ConfigurationException
    {
        // With several remote handles the last one wins; binding happens in this loop, so the
        // manager is reachable over RMI before its analyzers are registered.
        for (Object module : modules) {
            if (module instanceof ManagerRemoteSupport) {
                remoteSupport = (ManagerRemoteSupport) module;
            }
            else if (module instanceof RMIRegistry) {
                bindInto((RMIRegistry) module, config);
            }
        }
    }

    protected void handleModules(Object[] modules)
        throws ConfigurationException
    {
        // Modules of any other type, such as the message server or remote handle, are skipped
        // here.
        for (Object module : modules) {
            if (module instanceof Analyzer) {
                Analyzer analyzer = (Analyzer) module;
                register(analyzer);
            }
            else if (module instanceof LogMsgComputer) {
                registerComputer((LogMsgComputer) module);
            }
        }
    }

    public ManagerServerImpl(ManagerRemoteSupport remote,
                             long remoteGroupAllowedAge,
                             String name)
    throws RemoteException
    {
        // The remote's configuration is fetched before construction, so an unreachable remote
        // throws RemoteException here; with a null message server and storage directory and
        // remoteSupport set, start never reads messages.
        super(null, remote.getManagerConfig(), null);

        this.name = name;
        remoteSupport = remote;
        // The allowed age is given directly in milliseconds instead of being read from
        // configuration.
        this.remoteGroupAllowedAge = remoteGroupAllowedAge;


        postInit();
    }

    protected void init()
    {
        super.init();
        rmiServerPort = ApplicationFactory.getDefaultRMIPort();
    }

    public int getRMIServerPort()
    {
        return rmiServerPort;
    }

    public void bindInto(RMIRegistry registry, ConfigRead config)
    {
        // Export the remote interface and bind it in the registry
        try {
            srvRemoteSupport = new ManagerRemoteSupportImpl(this);
            // The binding name comes from the remoteName key; a RemoteException is rethrown as the
            // unchecked ConfigReadException, which aborts construction when called from
            // handleDependencies.
            registry.bind(config.getString("remoteName"), srvRemoteSupport);
        }
        catch (RemoteException e) {
            throw new ConfigReadException(e.getMessage(), e);
        }
    }

    public void stop()
    {
        // The generic stop runs first; the exported object is then unexported and cleared, so a
        // second stop does nothing further here.
        super.stop();

        if (srvRemoteSupport != null) {
            srvRemoteSupport.close();
            srvRemoteSupport = null;
        }
    }

    public void ensureClientService()
    {
        // No implementation here
    }

    public boolean isClient()
    {
        // Exactly one of isClient and isServer is true at any time.
        return remoteSupport != null;
    }

    public boolean isServer()
    {
        return remoteSupport == null;
    }

    /**
     * When running as a client, takes the manager configuration from
     * the remote manager and reads the allowed age of remote groups.
     */

    public void configure(ConfigRead config) throws IllegalArgumentException
    {
        // Does nothing for servers. The parameter config shadows the field: the manager
        // configuration field is replaced by the remote's, while the allowed age is read from the
        // local ConfigRead; an unreachable remote aborts with RuntimeException.
        if (remoteSupport != null) {
            try {
                this.config = remoteSupport.getManagerConfig();
            }
            catch (RemoteException e) {
                throw new RuntimeException("Remote manager not available", e);
            }

            remoteGroupAllowedAge = config.getLong("remotegroupallowedage");
        }
    }

    /**
     * Get the manager context via the remote server.
     *
     * @param name the name of the analyzer's context we are after.
     */
    private ManagerAnalyzerContext getManagerAnalyzerContextFromRemote(String name)
    {
        ManagerAnalyzerContext c = null;
        try {
            // The remote configuration is registered under the same name and the new context is
            // read back from the map; a null configuration, an IllegalArgumentException from
            // register or a remote failure each yield null.
            AnalyzerConfiguration aconf = remoteSupport.
                getAnalyzerConfiguration(name);

            if (aconf != null) {
                try {
                    register(name, aconf);
                    c = analyzerContextsByName.get(name);
                } catch (IllegalArgumentException e) {
                    logger.logp(Level.WARNING, CLASS,
                            "getManagerAnalyzerContextFromRemote",
                            "Failed to configure analyzer from remote",
                            e);
                }
            }

        } catch (RemoteException re) {
            logger.logp(Level.FINE, CLASS,
                    "getManagerAnalyzerContextFromRemote",
                    "Remote exception getting manager analyzer context", re);
        }

        return c;
    }

    /**
     * If no local {@link ManagerAnalyzerContext} is found and this
     * manager is a client, fetch it from the remote server.
     */
     synchronized ManagerAnalyzerContext getManagerAnalyzerContext(
            String name)
    {
        ManagerAnalyzerContext c = null;

        // First try locally

        c = super.getManagerAnalyzerContext(name);

        // Only clients fall back to the remote; the lock on this manager is held across the remote
        // call, so the lookup and the registration it may trigger cannot interleave with the
        // synchronized register methods.
        if (c == null && isClient()) {
            c = getManagerAnalyzerContextFromRemote(name);
        }

        return c;
    }

    /**
     * Local analyzer registry
     */

    /**
     * Registers an analyzer instance in the manager under the given
     * name and initializes it. Nothing is done if the name is already
     * registered.
     *
     * @param name The name of the analyzer.
     * @param analyzer The analyzer itself.
     */
    public synchronized void register(String name, Analyzer analyzer)
    throws IllegalArgumentException
    {
        logger.entering(CLASS, "register" , new Object [] { name, analyzer });

        try {
            logger.logp(Level.CONFIG, CLASS, "register",
                    "Registering analyzer" , new Object [] { name, analyzer });
            ManagerAnalyzerContext c = analyzerContextsByName.get(name);

            // A name already present keeps its existing context and the new analyzer is ignored;
            // unlike the configuration overload, no exception is thrown.
            if (c == null) {

                // The context is stored before any setup, and a null analyzer still gets a context
                // but no filtering, subscription or init.
                c = new ManagerAnalyzerContextImpl(this, analyzer);
                analyzerContextsByName.put(name, c);
                internalLog("Manager", "register", null);

                if (analyzer != null) {

                    filterRemoveTypeFilter (analyzer);
                    setUpTimeAccum(analyzer);
                    subscribeAnalyzer(analyzer);

                    // The analyzer receives its context and manager last, after type filtering,
                    // time accumulation and subscription are set up for it.
                    analyzer.init(c);
                    analyzer.setManager(this);
                }
            }
        }
        finally {
            logger.exiting(CLASS, "register");
        }
    }

    public synchronized void register(String name, AnalyzerConfiguration conf)
        throws IllegalArgumentException
    {
        // Example: with three analyzers registered, a null name becomes analyzer3; if analyzer3 is
        // already taken, the check below throws.
        if (name == null) {
            name = "analyzer" + analyzerContextsByName.size();
        }

        if (analyzerContextsByName.get(name) != null) {
            throw new IllegalArgumentException("analyzer name already in use: '"
                    + name + "'");
        }

        ManagerAnalyzerContext context =
            new ManagerAnalyzerContextImpl(this, name, conf);

        analyzerContextsByName.put(name, context);
    }

    /**
     * List the available analyzers. Mixes local and remote names.
     * Simply joins the output of super.listAnalyzersRemote and
     * the remote's listAnalyzersRemote in a set.
     */
    public String[] listAnalyzersRemote()
    throws RemoteException
    {
        // A RemoteException from the remote list propagates to the caller.
        String[] serverAnalyzers = null;
        if (isClient()) {
            serverAnalyzers = remoteSupport.listAnalyzersRemote();
        }

        String[] localAnalyzers = super.listAnalyzersRemote();

        // If both lists are null the result is null; if only one exists it is returned unchanged.
        // Example: remote {a, b} and local {b, c} give {a, b, c} in no fixed order.
        if (localAnalyzers == null) {
            return serverAnalyzers;
        } else if (serverAnalyzers == null) {
            return localAnalyzers;
        } else {
            HashSet all = new HashSet ();
            all.addAll(Arrays.asList(serverAnalyzers));
            all.addAll(Arrays.asList(localAnalyzers));

            return
            (String[]) all.toArray(new String[0]);
        }
    }

    /**
     * Largest age in milliseconds at which an open remote group is reused; with 0 only a group
     * stamped in the same millisecond passes.
     */
    protected long remoteGroupAllowedAge = 0;

    protected boolean isRemoteGroupNewEnough(TimeBinGroupImpl group)
    {
        // Age counts from the local fetch time set in getRemoteTimeBinGroup. Example: allowed
        // 60000 and fetched 90000 ms ago gives 90000 > 60000, so false and the group is fetched
        // again.
        long age = System.currentTimeMillis() - group.getCreateTime();

        if (age <= remoteGroupAllowedAge) {
            return true;
        } else {
            logger.logp(Level.FINEST, CLASS, "isRemoteGroupNewEnough",
                        "Group too old, reloading from remote");
            return false;
        }
    }

    public TimeBinGroup
    getTimeBinGroup(String analyzerName, TimeSelection timeSelection,
            boolean closedOnly)
    {
        TimeBinGroupImpl group = (TimeBinGroupImpl)
        super.getTimeBinGroup(analyzerName, timeSelection, closedOnly);

        // A server, or a group not sourced remotely, is returned directly; a remote-sourced group
        // is reused when closed or new enough, otherwise it falls through to a fresh fetch.
        if (group != null) {
            if (!isClient() || !group.isRemoteSource()) {
                return group;
            }
            else if (group.isClosed() ||
                    isRemoteGroupNewEnough(group))
            {
                return group;
            }
        }

        // Look remotely

        try {
            // Reached when nothing local was found or a remote group is stale; for a server this
            // yields null, and a remote failure becomes RuntimeException.
            group = checkRemoteTimeBinGroup(analyzerName,
                    timeSelection, closedOnly);
            return group;
        } catch (RemoteException e) {
            throw new RuntimeException(
                    "Remote manager not available", e);
        }

    }

    /**
     * Return a TimeBinGroup from the server if this manager is a client.
     *
     * @param analyzerName the name of the analyzer in the server's registry to fetch the
     * TimeBinGroup for.
     * @param timeSelection the TimeSelection for the TimeBinGroup.
     * @param closedOnly passed on to the server.
     *
     * @return The remote TimeBinGroup, or null if this manager is not a client
     * or the server has no such group.
     */
    protected TimeBinGroupImpl checkRemoteTimeBinGroup(String analyzerName,
                                           TimeSelection timeSelection,
                                           boolean closedOnly)
            throws RemoteException {
        TimeBinGroupImpl group = null;

        if (isClient() && remoteSupport != null) {
            group = getRemoteTimeBinGroup (analyzerName, timeSelection, closedOnly);
        }

        return group;
    }

    /**
     * Fetch a TimeBinGroup from the remote server, marking it as remote
     * and stamping its creation time. Returns null if there is no
     * remote support.
     */

    protected TimeBinGroupImpl getRemoteTimeBinGroup (
            String analyzerName,
            TimeSelection timeSelection,
            boolean closedOnly)
    throws RemoteException
    {
        TimeBinGroupImpl group = null;
        if (remoteSupport == null) {
            System.out.println("no remote support!");
            return null;
        }

        // The server's reply is cast to TimeBinGroupImpl so it can be tagged with its source and
        // time.
        group = (TimeBinGroupImpl)
        remoteSupport.getTimeBinGroupThreadSafe (analyzerName,
                timeSelection,
                closedOnly);

        if (group != null) {
            // Source 2: fetched from remote
            group.setSource(2);
            // The timestamp is the local fetch time, against which isRemoteGroupNewEnough later
            // measures age.
            group.setCreateTime(System.currentTimeMillis());
        }

        return group;
    }

    /**
     * Returns the locally available time bin groups; if there are none
     * and this manager is a client, asks the remote manager instead.
     */

    public TimeMultiSelection getAvailableTimeBinGroups
    (String analyzerName, TimeResolution timeResolution)
    {
        logger.entering(CLASS, "getAvailableTimeBinGroups", new Object [] { analyzerName, timeResolution });
        TimeMultiSelection tms = null;
        try {
            tms = super.getAvailableTimeBinGroups(analyzerName, timeResolution);
            // Local data counts only with a positive time span. Example: a non-null selection with
            // span 0 sends a client to the remote, while a server returns null.
            if (tms != null && tms.getTimeSpan() > 0) {
                return tms;
            } else if (isClient()) {
                logger.logp(Level.FINE, CLASS, "ManagerServerImpl",
                        "No local data, checking remote");
                try {
                    // Assigning inside the return lets finally log the remote result; a remote
                    // failure becomes RuntimeException.
                    return tms =
                        remoteSupport.getAvailableTimeBinGroups (analyzerName,
                                timeResolution);
                } catch (RemoteException e) {
                    throw new RuntimeException("Remote manager not available", e);
                }
            } else {
                return null;
            }
        } finally {
            logger.exiting(CLASS, "getAvailableTimeBinGroups", tms);
        }
    }

    public TimeSelection getLatestNonEmptyTimeSelection(String analyzerName,
                            TimeResolution resolution,
                            boolean closedOnly)
    {
        TimeSelection sel =
            super.getLatestNonEmptyTimeSelection(analyzerName, resolution, closedOnly);

        // The remote is asked only when nothing is found locally, and only by a client.
        if (sel == null && isClient()) {
            try {
                sel = remoteSupport.getLatestNonEmptyTimeSelection(analyzerName,
                        resolution,
                        closedOnly);
            } catch (RemoteException e) {
                throw new RuntimeException("Remote manager not available", e);
            }
        }

        return sel;
    }

    public String getName()
    {
        return name;
    }

    /**
     * MBean implementation
     */

    @Override
    public long getLastLogMsgTime()
    {
        // Only delegates to the superclass, exposing the value through ManagerServerImplMBean.
        return super.getLastLogMsgTime();
    }

    @Override
    public long getMessageCount()
    {
        return super.getMessageCount();
    }

    private static Calendar getCalendar(Object[] modules)
    {
        // Returns the calendar of the first LocaleConfig in module order, or null; static because
        // it runs inside the superclass call.
        for (Object module : modules) {
            if (module instanceof LocaleConfig) {
                return ((LocaleConfig) module).getCalendar();
            }
        }

        return null;
    }

    private static MessageServer getMessageServer(Object[] modules)
    {
        // Returns the first MessageServer module, or null, which leaves start without a message
        // feed.
        for (Object module : modules) {
            if (module instanceof MessageServer) {
                return (MessageServer) module;
            }
        }

        return null;
    }
}
