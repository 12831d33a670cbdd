/*
 * Exposes the application's index server over RMI. start() casts
 * ApplicationFactory.getApplication() to IndexServerImpl and binds this object in the registry
 * under the configured "remoteName". After that, every IndexServer and management call is
 * forwarded unchanged to that instance. start() must run before any forwarding method, since the
 * delegate is null until then, and isRunning() alone checks for that. stop() unbinds the name and
 * then unexports the object.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.search.index.RmiEnvironment;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.RMIRegistry;
import com.dorvavia.pear.config.ConfigRead;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Logger;

public class RemoteIndexServer extends UnicastRemoteObject implements IndexServer,
        RemoteIndexServerMBean
{
    protected static final String CLASS = RemoteIndexServer.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    IndexServerImpl indexServer;
    RMIRegistry registry;
    int rmiServerPort;

    String instanceName;
    String remoteName;

    public RemoteIndexServer(ConfigRead config, RMIRegistry registry)
            throws RemoteException
    {
        // The UnicastRemoteObject constructor exports this object on the default RMI port as soon
        // as it is constructed, before start() sets the delegate.
        super(ApplicationFactory.getDefaultRMIPort());
        // name is what getName() reports; remoteName is the registry binding used by start() and
        // stop().
        instanceName = config.getString("name");
        remoteName = config.getString("remoteName");
        this.registry = registry;
        // Same port as the export above, kept for the MBean attribute.
        rmiServerPort = ApplicationFactory.getDefaultRMIPort();
    }

    public String getName() {
        return instanceName;
    }

    public int getRMIServerPort() {
        return rmiServerPort;
    }

    public boolean isRunning() {
        return indexServer != null && indexServer.isRunning();
    }

    public void start() throws Exception {
        indexServer = (IndexServerImpl) ApplicationFactory.getApplication();
        // Bound only after the delegate is set, so clients that find this object through the
        // registry reach a non-null delegate.
        registry.bind(remoteName, this);
    }

    public void stop() throws Exception {
        // Unbinding first stops new lookups; unexporting with force false leaves the object
        // exported while calls are still pending or running.
        registry.unbind(remoteName);
        UnicastRemoteObject.unexportObject(this, false);
    }

    public ContentId getIndexConfigId(String indexName) throws RemoteException {
        return indexServer.getIndexConfigId(indexName);
    }

    public String getIndexStrategyClassName(String indexName) throws RemoteException {
        return indexServer.getIndexStrategyClassName(indexName);
    }

    public String[] getIndexNames() throws RemoteException {
        return indexServer.getIndexNames();
    }

    public void rebuild(String indexName, boolean deferRebuild) throws RemoteException {
        indexServer.rebuild(indexName, deferRebuild);
    }

    public void rebuild(String indexName) throws RemoteException {
        indexServer.rebuild(indexName);
    }

    public void updateRemoteSearchable(String indexName) throws RemoteException {
        indexServer.updateRemoteSearchable(indexName);
    }

    public void queueTrigger(Object trigger) throws RemoteException {
        indexServer.queueTrigger(trigger);
    }

    public void indexTrigger(Object trigger) throws RemoteException {
        indexServer.indexTrigger(trigger);
    }

    public RmiEnvironment getRmiEnvironment() {
        return indexServer.getRmiEnvironment();
    }

    public void indexQueuedTriggers() {
        indexServer.indexQueuedTriggers();
    }

    public void rebindSearchService(String indexName) {
        indexServer.rebindSearchService(indexName);
    }

    public void unbindSearchService(String indexName) {
        indexServer.unbindSearchService(indexName);
    }

    public String listRegistry() {
        return indexServer.listRegistry();
    }

    public void pause() {
        indexServer.pause();
    }

    public void resume() {
        indexServer.resume();
    }

    public boolean isPaused() {
        return indexServer.isPaused();
    }
}
