/*
 * Client-side component that creates a proxy to the remote newsletter server on first use and
 * keeps it, and keeps the address provider configs fetched through it. The proxy comes from
 * ProxyServiceControlledRemoteApi with an inner RemoteClient that looks up "newsLetterServer" in
 * the RMI context. On a RemoteException or ServiceNotAvailableException, the inner handler drops
 * the remote handle and the outer handleFailure marks the component disconnected and not serving.
 * The lifecycle hooks only set the matching state flags, and serving requires a connection.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.application.InitFailedException;
import com.dorvavia.application.RmiApplicationComponentImpl;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.mail.NewsLetterServer;
import com.dorvavia.mail.gui.AddressProviderConfig;
import com.dorvavia.management.FailureHandler;
import com.dorvavia.management.ProxyServiceControlledRemoteApi;
import com.dorvavia.management.RemoteClient;
import com.dorvavia.management.ServiceControlStatusProvider;
import com.dorvavia.management.ServiceNotAvailableException;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.rmi.PortableRemoteObject;

public class RmiNewsLetterClientImpl extends RmiApplicationComponentImpl
        implements ServiceControlStatusProvider, FailureHandler
{
    private static final Logger LOG = LogUtil.getLog();

    private static final String NEWSLETTER_SERVER_REMOTE_NAME = "newsLetterServer";

    private AddressProviderConfig[] _addressProviderConfigs;

    private NewsLetterServerInternalRemote _newsLetterServer;

    /**
     * Used only as locks, one for each of the two cached values.
     */
    private Object[] _newsLetterServerMutex = new Object[0];

    private Object[] _addressProviderConfigMutex = new Object[0];

    public RmiNewsLetterClientImpl(String moduleName, String componentName)
            throws IllegalArgumentException
    {
        super(moduleName, componentName, "Will not be able to serve when "
                + "disconnected.");
    }

    public AddressProviderConfig[] getAddressProviderConfigs()
            throws ServiceNotAvailableException
    {
        ensureStateRunning();

        synchronized (_addressProviderConfigMutex) {
            // Once fetched, the array is returned on every later call; nothing in this class
            // clears it.
            if (_addressProviderConfigs != null) {
                return _addressProviderConfigs;
            }

            try {
                _addressProviderConfigs = getNewsLetterServerInternalRemote()
                        .getAddressProviderConfigs();
            } catch (RemoteException e) {
                // handleFailure marks the component disconnected and not serving, and returns the
                // exception that is thrown here.
                throw handleFailure(this, e);
            }

            return _addressProviderConfigs;
        }
    }

    public NewsLetterServer getNewsLetterServer() {
        return getNewsLetterServerInternalRemote();
    }

    private NewsLetterServerInternalRemote getNewsLetterServerInternalRemote() {
        ensureStateRunning();

        synchronized (_newsLetterServerMutex) {
            // The proxy is created once and reused for every later call.
            if (_newsLetterServer != null) {
                return _newsLetterServer;
            }

            RemoteNewsLetterClient remoteClient = new RemoteNewsLetterClient();

            try {
                _newsLetterServer = (NewsLetterServerInternalRemote)
                        ProxyServiceControlledRemoteApi.create(
                                NewsLetterServerInternalRemote.class,
                                remoteClient,
                                remoteClient,
                                this,
                                getCompoundName(),
                                ServiceNotAvailableException.class);
            } catch (NoSuchMethodException e) {
                // _newsLetterServer stays null here, so this call returns null and the next call
                // tries to create the proxy again.
                LOG.log(Level.SEVERE, "Bug, this should never happend.");
            }

            return _newsLetterServer;
        }
    }

    private class RemoteNewsLetterClient extends RemoteClient
            implements FailureHandler
    {
        public RemoteNewsLetterClient()
        {
            super(RmiNewsLetterClientImpl.this.getCompoundName());
        }

        public Object createRemoteHandle()
                throws ServiceNotAvailableException
        {
            try {
                // Any lookup or narrowing failure is wrapped in ServiceNotAvailableException.
                Object o = RmiNewsLetterClientImpl.this.getRmiContext().lookup(NEWSLETTER_SERVER_REMOTE_NAME);

                return PortableRemoteObject.narrow(o,
                        NewsLetterServerInternalRemote.class);
            } catch(Exception e) {
                throw new ServiceNotAvailableException(e);
            }
        }

        public ServiceNotAvailableException handleFailure(
                Object implementor,
                Throwable throwable) {
            // Only remote or availability failures drop the handle and disconnect the component;
            // any other throwable gets null back and changes no state.
            if (throwable instanceof RemoteException ||
                    throwable instanceof ServiceNotAvailableException) {
                dropRemoteHandle(implementor);

                return RmiNewsLetterClientImpl.this.handleFailure(implementor,
                        throwable);
            }

            return null;
        }
    }

    @Override
    protected void doInitAfterRmiInit() throws InitFailedException {
        // NOP.
    }

    @Override
    protected void doDestroy() {
        // NOP.
    }

    @Override
    protected void doConnect() throws Exception {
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
        setNotServing();
    }

    @Override
    protected boolean needConnectToServe() {
        // Serving is only possible while connected.
        return true;
    }

    @Override
    public boolean isProxyConnected() {
        // Reports the serving state, which handleFailure clears.
        return isServing();
    }

    public ServiceNotAvailableException handleFailure(Object implementor,
            Throwable throwable)
    {
        // Clears both the connected and serving states before logging, so the message shows the
        // status after the failure. The returned exception is thrown by the caller.
        setDisconnectedAndNotServing();

        String msg = "Communication failure for '" + getCompoundName()
                + "' status is now " + getStatusString() + ".";

        LOG.log(Level.WARNING, msg, throwable);

        return new ServiceNotAvailableException(msg, throwable);
    }
}
