/*
 * Exports a manager over RMI and forwards each remote call to it. Construction exports the object
 * on the given port or the manager's RMI port, a caller binds it in a registry, and close
 * unexports it. Analyzer configurations are wrapped in a serializable copy before they are
 * returned, and the group and configuration calls log their entry and exit.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManagerRemoteSupportImpl 
extends UnicastRemoteObject implements ManagerRemoteSupport
{
    protected static final String CLASS = ManagerRemoteSupportImpl.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    public static final String REMOTE_NAME = "cpssi.ManagerRemoteSupport";

    private ManagerGeneric manager;

    /**
     * The port is the manager's RMI port, which holds 0 until the manager's init sets it; port 0
     * lets the RMI runtime choose any free port.
     */
    public ManagerRemoteSupportImpl(ManagerServerImpl manager)
    throws RemoteException
    {
        super(manager.getRMIServerPort());
        this.manager = manager;
    }

    /** Exports any server-side manager (such as the statistics server component's) on port. */
    public ManagerRemoteSupportImpl(ManagerGeneric manager, int port) throws RemoteException
    {
        super(port);
        this.manager = manager;
    }

    /**
     * Answers without touching the manager, so a caller can test whether the remote end is
     * reachable.
     */
    public boolean ping() throws RemoteException { return true; }

    public ManagerConfig getManagerConfig()
    throws RemoteException
    {
        return manager.getManagerConfig();
    }

    
    public String[] listAnalyzersRemote()
    throws RemoteException
    {
        return manager.listAnalyzersRemote();
    }

    /**
     * Actually fetches data for a time bin group.
     */

    public TimeBinGroup getTimeBinGroupThreadSafe(String analyzerName,
                                      TimeSelection timeSelection,
                                      boolean closedOnly)
    throws RemoteException
    {
        logger.entering(CLASS, "getTimeBinGroupThreadSafe",
                new Object [] { analyzerName, timeSelection, new Boolean (closedOnly) });
        TimeBinGroup group = null;
        try {
            // Assigning inside the return lets the finally block log the returned group; if the
            // manager throws, null is logged.
            return group = manager.getTimeBinGroupThreadSafe(analyzerName, 
                                           timeSelection, 
                                           closedOnly);
        } finally {
            logger.exiting(CLASS, "getTimeBinGroupThreadSafe", group);
        }
    }

    public TimeMultiSelection getAvailableTimeBinGroups
    (String analyzerName, TimeResolution timeResolution)
    throws RemoteException
    {
        return manager.getAvailableTimeBinGroups(analyzerName,
                timeResolution);
    }

    public TimeSelection getLatestNonEmptyTimeSelection(String analyzerName,
            TimeResolution tr,
            boolean closedOnly)
    throws RemoteException
    {
        return manager.getLatestNonEmptyTimeSelection(analyzerName,
                tr, closedOnly);
    }

    /**
     * Returns a serializable copy of the analyzer configuration,
     * or null if no such configuration exists.
     */
    
    public AnalyzerConfiguration
    getAnalyzerConfiguration(String name)
    {
        logger.entering(CLASS, "getAnalyzerConfiguration", new Object [] { name });
        AnalyzerConfiguration config = null;
        try {
            config = manager.getAnalyzerConfiguration(name);

            // Make sure we're serializable!
            if (config != null) {

                // The result travels over RMI, so it is replaced by a serializable copy; a null
                // configuration is returned as null.
                config = new SerializableAnalyzerConfiguration(config);
            }

            return config;
        } finally {
            logger.exiting(CLASS, "getAnalyzerConfiguration", config);
        }
    }

    /**
     * Unexports this remote object.
     */
    
    public void close()
    {
        try {
            // With force false, an object still serving calls is left exported;
            // NoSuchObjectException arises when the object is not exported, for example on a
            // second close, and is only logged.
            unexportObject(this, false);
        }
        catch (NoSuchObjectException e) {
            logger.logp(Level.WARNING, CLASS, "close",
                    "Could not unexport object " + e);
        }
    }
}
