/*
 * Connects a statistics GUI to remote statistics services over RMI, and hands out a Manager built
 * on first use and a ViewConfiguration fetched on first use. The outer class passes its lifecycle
 * and RMI setup to the inner MyImpl. When MyImpl initializes after RMI, it creates a
 * RemoteManagerClient and a proxy for ManagerRemoteSupport, and getManager later wraps that proxy.
 * Both getters hold the impl's state-change mutex and require the running state. doDestroy clears
 * both cached values. Remote failures handed to MyImpl as FailureHandler discard the failing
 * handle and mark the component disconnected.
 */
package com.dorvavia.statistics.presentation;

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
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.server.RemoteViewConfigurationProvider;
import com.dorvavia.statistics.server.ViewConfiguration;
import com.dorvavia.statistics.server.ViewConfigurationServer;
import com.dorvavia.statistics.server.impl.ManagerRemoteSupport;
import com.dorvavia.statistics.server.impl.ManagerServerImpl;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public final class RmiStatisticsGuiClient extends AbstractApplicationComponent implements
        StatisticsGuiClient, ApplicationComponent {
    private static final Logger LOG = LogUtil.getLog();

    public static String DEFAULT_MODULE_NAME = "statistics";

    public static String DEFAULT_COMPONENT_NAME = "rmiClient";

    /**
     * Built once when the class loads, giving "statistics_rmiClient"; assigning new values to the
     * two defaults later does not change it.
     */
    public static String DEFAULT_COMPOUND_NAME = DEFAULT_MODULE_NAME + "_"
            + DEFAULT_COMPONENT_NAME;

    /**
     * Owns the lifecycle state; it is handed to useImpl in the constructor, and every state check
     * and RMI lookup goes through it.
     */
    private final MyImpl _impl;

    private ViewConfiguration _viewConfiguration;

    /**
     * Stays null until doInitAfterRmiInit builds it; getManager wraps whatever value it holds at
     * that moment.
     */
    private ManagerRemoteSupport _remoteSupportProxy;

    private Manager _manager;

    private RemoteManagerClient _remoteManagerClient;

    public RmiStatisticsGuiClient() {
        this(RmiStatisticsGuiClient.DEFAULT_MODULE_NAME,
                RmiStatisticsGuiClient.DEFAULT_COMPONENT_NAME);
    }

    public RmiStatisticsGuiClient(String moduleName, String componentName)
            throws IllegalArgumentException {
        _impl = new MyImpl(moduleName, componentName);
        useImpl(_impl);
    }

    public void setRmiEnvironment(RmiEnvironment rmiEnvironment)
            throws IllegalApplicationStateException, IllegalArgumentException {
        _impl.setRmiEnvironment(rmiEnvironment);
    }

    public RmiEnvironment getRmiEnvironment() {
        return _impl.getRmiEnvironment();
    }

    @Override
    public void readConnectionProperties(ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException,
            ConnectionPropertiesConfigurationException {
        _impl.readConnectionProperties(connectionProperties);
    }

    public Manager getManager() throws ServiceNotAvailableException,
            ApplicationNotRunningException {
        // The running check and the lazy creation happen as one step for every thread that takes
        // this same mutex.
        synchronized (_impl.getStateChangeMutex()) {
            _impl.ensureStateRunning();

            // The first call while running creates the manager and later calls reuse it; after
            // doDestroy clears the field, the next call builds a new one.
            if (_manager == null) {
                try {
                    _manager = new ManagerServerImpl(_remoteSupportProxy,
                            30 * 1000, "gui_client_manager");
                } catch (RemoteException e) {
                    // A RemoteException from construction is rewrapped, so callers see only
                    // ServiceNotAvailableException; the field stays null and the next call tries
                    // again.
                    throw new ServiceNotAvailableException("Manager is not available.", e);
                }
            }

            return _manager;
        }
    }

    public ViewConfiguration getViewConfiguration() throws ServiceNotAvailableException,
            ApplicationNotRunningException {
        synchronized (_impl.getStateChangeMutex()) {
            _impl.ensureStateRunning();

            if (_viewConfiguration == null) {
                try {
                    // The configuration server is found by its published name in the RMI naming
                    // context; a failed lookup leaves the cache empty, so the next call retries.
                    Object rmi = _impl.getRmiContext().lookup(
                            ViewConfigurationServer.REMOTE_NAME);

                    // PortableRemoteObject.narrow is needed because RMI-IIOP stubs may not be
                    // castable directly to the remote interface.
                    RemoteViewConfigurationProvider provider = (RemoteViewConfigurationProvider) PortableRemoteObject
                            .narrow(rmi, RemoteViewConfigurationProvider.class);

                    _viewConfiguration = provider.getViewConfiguration();
                } catch (RemoteException e) {
                    throw new ServiceNotAvailableException(
                            "Viewconfiguration is not available.", e);
                } catch (NamingException e) {
                    throw new ServiceNotAvailableException(
                            "Viewconfiguration is not available.", e);
                }
            }

            return _viewConfiguration;
        }
    }

    /**
     * Supplies RemoteClient with the handle to the remote ManagerRemoteSupport, registered under
     * this component's compound name; doConnect uses its ping as the connection test.
     */
    private class RemoteManagerClient extends RemoteClient {
        public RemoteManagerClient() {
            super(RmiStatisticsGuiClient.this.getCompoundName());
        }

        @SuppressWarnings("unused")
        public boolean ping() throws Exception {
            return ((ManagerRemoteSupport) getRemoteHandle()).ping();
        }

        @Override
        public Object createRemoteHandle() throws ServiceNotAvailableException {
            try {
                Object rmi = _impl.getRmiContext().lookup("cpssi.ManagerRemoteSupport");

                return PortableRemoteObject.narrow(rmi, ManagerRemoteSupport.class);
            } catch (Exception e) {
                throw new ServiceNotAvailableException(e);
            }
        }
    }

    private class MyImpl extends RmiApplicationComponentImpl implements FailureHandler,
            ServiceControlStatusProvider {
        public MyImpl(String moduleName, String componentName) {
            super(moduleName, componentName, "Will always be serving when initialized.");
        }

        @Override
        protected void doInitAfterRmiInit() {
            // A fresh client is created on every initialization, so handles from an earlier run
            // are not reused.
            _remoteManagerClient = new RemoteManagerClient();

            // The proxy is only built when no manager is cached. MyImpl is passed twice because it
            // implements both FailureHandler and ServiceControlStatusProvider.
            if (_manager == null) {
                try {
                    _remoteSupportProxy = (ManagerRemoteSupport) ProxyServiceControlledRemoteApi
                            .create(ManagerRemoteSupport.class, _remoteManagerClient,
                                    this, this, getCompoundName(),
                                    ServiceNotAvailableException.class);
                } catch (NoSuchMethodException e) {
                    // The exception is only logged, and the proxy field keeps whatever value it
                    // had before.
                    RmiStatisticsGuiClient.LOG.log(Level.SEVERE,
                            "Bug, this should never happend.", e);
                }
            }
        }

        @Override
        protected void doDestroy() {
            // Clears both caches so the next run rebuilds the manager and looks up the
            // configuration again; the proxy field is not cleared here.
            _manager = null;
            _viewConfiguration = null;
        }

        @Override
        protected void doConnect() throws Exception {
            // If ping throws, the exception leaves this method before setConnected, so a failed
            // connect never marks the component connected.
            _remoteManagerClient.ping();
            setConnected();
        }

        @Override
        protected void doDisconnect() {
            setDisconnected();
        }

        @Override
        protected void doStartServing() {
            setServing();
        }

        @Override
        protected void doStopServing() {
            // nothing to do
        }

        /**
         * Serving does not wait for a connection; doStartServing marks the component serving right
         * away.
         */
        @Override
        protected boolean needConnectToServe() {
            return false;
        }

        /**
         * FailureHandler implementation
         *
         * @see com.dorvavia.management.FailureHandler#handleFailure(Object,
         *      java.lang.Throwable)
         */
        public ServiceNotAvailableException handleFailure(Object implementor,
                Throwable throwable) {
            // Only RemoteException and ServiceNotAvailableException count as communication
            // failures; for any other throwable the method returns null and produces no
            // replacement exception.
            if (!(throwable instanceof RemoteException)
                    && !(throwable instanceof ServiceNotAvailableException)) {
                return null;
            }

            // Discards the handle that failed and marks the component disconnected before the
            // failure is logged and returned.
            _remoteManagerClient.dropRemoteHandle(implementor);
            setDisconnected();

            String msg = "Communication failure for " + RmiStatisticsGuiClient.this
                    + " status is now " + this + ".";

            RmiStatisticsGuiClient.LOG.log(Level.WARNING, msg, throwable);

            return new ServiceNotAvailableException(msg, throwable);
        }

        /**
         * Reports the proxy as connected exactly when this component's connection state is
         * connected.
         */
        public boolean isProxyConnected() {
            return isConnected();
        }
    }

}
