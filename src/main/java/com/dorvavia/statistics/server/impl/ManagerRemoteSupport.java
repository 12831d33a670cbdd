package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A remotely accessible manager interface for
 * analyzer management.
 */

public interface ManagerRemoteSupport extends Remote
{
    /**
     * The implementation always returns true, so a RemoteException is the only sign that the
     * remote manager is unreachable.
     */
    public boolean ping() 
    throws RemoteException;

    /**
     * Returns a serialized version of the remote manager 
     * configuration.
     *
     * @return The remote manager configuration, or null
     * if no such configuration exists.
     */
    public ManagerConfig getManagerConfig()
    throws RemoteException;

    /**
     * Returns a list of all analyzers in the remote manager.
     *
     * @return A list of all analyzers in the remote manager,
     * or null if the manager has no analyzers.
     */
    public String[] listAnalyzersRemote()
    throws RemoteException;

    /**
     * Returns an AnalyzerConfiguration object to create an
     * analyzer locally.
     *
     * @param key The name of the analyzer to get a
     * configuration for.
     *
     * @return The serialized configuration for the analyzer,
     * or null if no such configuration exists.
     */
    public AnalyzerConfiguration getAnalyzerConfiguration(String key)
    throws RemoteException;

    /**
     * Fetches a TimeBinGroup from analyzer with name analyzerName.
     *
     * @return A TimeBinGroup for analyzerName matching timeSelection,
     * or null if it does not find such a TimeBinGroup.
     */
    public TimeBinGroup getTimeBinGroupThreadSafe(String analyzerName,
                                      TimeSelection timeSelection,
                                      boolean closedOnly)
    throws RemoteException;

    /**
     * Fetches a TimeMultiSelection describing the TimeBinGroups
     * available for a specific TimeResolution.
     *
     * @param analyzerName The name of the analyzer.
     * @param tr The TimeResolution for the TimeBinGroups in question.
     *  
     * @return A TimeMultiSelection with suitable metadata for the
     * TimeBinGroups.
     *
     */
    public TimeMultiSelection getAvailableTimeBinGroups
    (String analyzerName, TimeResolution tr)
    throws RemoteException;

    /**
     * Get the most recent TimeSelection with data in an analyzer.
     * 
     * @param analyzerName the name of the analyzer.
     *
     * @return The most recent TimeSelection which has data
     * in the analyzer described by analyzerName.
     */
    public TimeSelection getLatestNonEmptyTimeSelection(String analyzerName,
                     TimeResolution tr, 
                     boolean closedOnly)
    throws RemoteException;
}
