package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.search.index.RmiEnvironment;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface: any call, getters included, can fail with RemoteException.
 * ContentIdIndexImporter passes a List of ContentId as triggers.
 */
public interface IndexServer extends Remote {
    /**
     * Clients and the exporting side must use this same name for the lookup to succeed.
     */
    final public static String INDEX_SERVER_RMI_NAME = "dorvavia.IndexServer";

    /**
     * Returns the name of this IndexServer.
     */
    String getName() throws RemoteException;

    /**
     * Get a content id of a configuration with current dorvavia.IndexConfig
     * configuration for the indexer with the supplied indexName.
     */
    ContentId getIndexConfigId(String indexName) throws RemoteException;

    String getIndexStrategyClassName(String indexName) throws RemoteException;

    /**
     * Get the names of all indices up.
     */
    String[] getIndexNames() throws RemoteException;

    /**
     * Queue the triggers for indexing with this IndexServer. 
     * @param triggers - implementation will determine how many that can be passed at once.
     */
    void queueTrigger(Object triggers) throws RemoteException;

    /**
     * Index the triggers. 
     * <p>
     * The call will return only when indexing of all triggers have been executed.
     * @param triggers - implementation will determine how many that can be passed at once.
     */
    void indexTrigger(Object triggers) throws RemoteException;

    /**
     * Triggers all queued triggers for processing.
     */
    void indexQueuedTriggers() throws RemoteException;

    /**
     * Rebuilds an index with this IndexServer.
     * @param indexName
     */
    void rebuild(String indexName, boolean useNewQueue) throws RemoteException;

    /**
     * Rebuilds an index with this IndexServer.
     * @param indexName
     */
    void rebuild(String indexName) throws RemoteException;

    /**
     * Update remoteSearchable for a specific index, at its configured rebind
     * interval.
     * @param indexName
     * @throws java.rmi.RemoteException
     */
    void updateRemoteSearchable(String indexName) throws RemoteException;

    /**
     * Rebind the search service binding for a specific index.
     * @param indexName
     * @throws java.rmi.RemoteException
     */
    void rebindSearchService(String indexName) throws RemoteException;

    /**
     * UnBind the search service binding for a specific index.
     * @param indexName
     * @throws java.rmi.RemoteException
     */
    void unbindSearchService(String indexName) throws RemoteException;

    String listRegistry() throws RemoteException;

    /**
     * Pause the index server.
     * @throws java.rmi.RemoteException
     */
    void pause() throws RemoteException;

    /**
     * Resume index server.
     * @throws RemoteException
     */
    void resume() throws RemoteException;

    /**
     * Is remote index server paused?
     * @throws RemoteException
     */
    boolean isPaused() throws RemoteException;

    /**
     * Returns an RMI environment for the dorvavia application that it exports 
     * over RMI.
     */
    RmiEnvironment getRmiEnvironment() throws RemoteException;

}
