/*
 * Client component for a remote index server found under "dorvavia.IndexServer" in the RMI naming
 * context. MyImpl carries the component lifecycle. Connecting looks the server up and calls
 * getName() as a reachability check, and a communication failure marks the component disconnected
 * and not serving. getIndexServer() requires the running and connected state and returns a proxy
 * built by ProxyServiceControlledRemoteApi. That proxy takes remote handles and failure handling
 * from a RemoteIndexerClient and status from MyImpl.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.application.AbstractApplicationComponent;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.RmiApplicationComponentImpl;
import com.dorvavia.cm.search.index.RmiEnvironment;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.FailureHandler;
import com.dorvavia.management.ProxyServiceControlledRemoteApi;
import com.dorvavia.management.RemoteClient;
import com.dorvavia.management.ServiceControlStatusProvider;
import com.dorvavia.management.ServiceNotAvailableException;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Client side of the RMI based indexer.
 * */
final public class RmiIndexerClient extends AbstractApplicationComponent implements
        ApplicationComponent
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Lifecycle state holder; the constructor hands it to the base class through useImpl.
     */
    private final MyImpl impl;

    public static final String DEFAULT_MODULE_NAME = "search";
    public static final String DEFAULT_COMPONENT_NAME = "rmiIndexerClient";
    /**
     * Evaluates to "search_rmiIndexerClient", the default name LegacyIndexServerApplicationUtil
     * looks up.
     */
    public static final String DEFAULT_COMPOUND_NAME = DEFAULT_MODULE_NAME + "_"
            + DEFAULT_COMPONENT_NAME;

    /**
     * Holds the proxy made by the latest getIndexServer call.
     */
    private IndexServer indexServer = null;

    public RmiIndexerClient() {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME);
    }

    public RmiIndexerClient(String moduleName, String componentName)
            throws IllegalArgumentException
    {
        impl = new MyImpl(moduleName, componentName);

        useImpl(impl);
    }

    public RmiEnvironment getRmiEnvironment() {
        return impl.getRmiEnvironment();
    }

    public void setRmiEnvironment(RmiEnvironment rmiEnvironment)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        impl.setRmiEnvironment(rmiEnvironment);
    }

    public void readConnectionProperties(
            ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException,
            ConnectionPropertiesConfigurationException
    {
        impl.readConnectionProperties(connectionProperties);
    }

    /**
     * Each call builds and stores a new proxy instead of reusing the previous one.
     */
    public synchronized IndexServer getIndexServer() throws ServiceNotAvailableException,
            ApplicationNotRunningException
    {
        impl.ensureStateRunning();

        // Running is not enough: without a live connection the caller gets
        // ServiceNotAvailableException with the current state in the message.
        if (!impl.isConnected())
            throw new ServiceNotAvailableException(
                    "Can not get index server, state is " + impl + ".");

        // A new handle source and failure handler for each proxy.
        RemoteIndexerClient remoteClient = new RemoteIndexerClient();

        try {
            // remoteClient is passed twice, as RemoteClient and as FailureHandler, and impl as the
            // ServiceControlStatusProvider.
            indexServer = (IndexServer) (ProxyServiceControlledRemoteApi
                    .create(IndexServer.class, remoteClient, remoteClient, impl,
                            getCompoundName(), ServiceNotAvailableException.class));

        }
        catch (NoSuchMethodException e) {
            // bug, this should never happend.
            LOG.log(Level.SEVERE, "Bug, this should never happend.");
        }

        // If proxy creation threw NoSuchMethodException, this returns whatever the field held
        // before, which may be null.
        return indexServer;
    }

    private IndexServer lookupIndexServer() throws NamingException {
        // Looked up again on every call; narrow checks the stub and casts it to IndexServer.
        Object remote = impl.getRmiContext().lookup("dorvavia.IndexServer");
        return (IndexServer) (PortableRemoteObject.narrow(remote, IndexServer.class));
    }

    private class RemoteIndexerClient extends RemoteClient implements FailureHandler
    {

        public RemoteIndexerClient() {
            super(RmiIndexerClient.this.getCompoundName());
        }

        @Override
        public Object createRemoteHandle() throws ServiceNotAvailableException {
            // Any lookup failure, whether naming or cast, is reported as
            // ServiceNotAvailableException.
            try {
                return lookupIndexServer();
            }
            catch (Exception e) {
                throw new ServiceNotAvailableException(e);
            }
        }

        public ServiceNotAvailableException handleFailure(Object implementor,
                Throwable throwable)
        {
            // Only RemoteException and ServiceNotAvailableException drop the remote handle and
            // mark the component disconnected; other throwables get null and leave state
            // unchanged.
            if (throwable instanceof RemoteException
                    || throwable instanceof ServiceNotAvailableException) {
                dropRemoteHandle(implementor);
                return RmiIndexerClient.this.impl.handleFailure(implementor, throwable);
            }
            else
                return null;
        }

    }

    private class MyImpl extends RmiApplicationComponentImpl implements
            ServiceControlStatusProvider
    {
        public MyImpl(String moduleName, String componentName) {
            super(moduleName,
                    componentName,
                    "Will not be able to serve when disconnected.");
        }

        @Override
        protected void doInitAfterRmiInit() {
        }

        @Override
        protected void doDestroy() {
        }

        @Override
        protected void doConnect() throws Exception {
            // The getName() round trip proves the server answers before the state becomes
            // connected; an exception skips setConnected.
            lookupIndexServer().getName();
            setConnected();
        }

        @Override
        protected void doStartServing() {
            setServing();
        }

        @Override
        protected void doStopServing() {
            setNotServing();
        }

        @Override
        protected void doDisconnect() {
            setDisconnected();
        }

        @Override
        protected boolean needConnectToServe() {
            return true;
        }

        /**
         * Reports the serving flag, not the connection flag, as the proxy's connection status.
         */
        public boolean isProxyConnected() {
            return isServing();
        }

        public ServiceNotAvailableException handleFailure(Object implementor,
                Throwable throwable)
        {
            // Clears both flags at once, so getIndexServer refuses until the component connects
            // again.
            setDisconnectedAndNotServing();
            String msg = "Communication failure for " + RmiIndexerClient.this
                    + " status is now " + this + ".";
            LOG.log(Level.WARNING, msg, throwable);
            // Returned, not thrown; the caller decides whether to throw it.
            return new ServiceNotAvailableException(msg, throwable);
        }
    }

}
