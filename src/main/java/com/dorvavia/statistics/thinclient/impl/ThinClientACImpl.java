/*
 * Application component that owns the thin client's connection to the statistics server. The
 * server URL and cache settings can be changed only while the component is new, and are copied in
 * and out under the state-change mutex. Init registers managed beans, builds a socket remote
 * support and wraps it in a proxy that reports call failures back to this component, then runs the
 * subclass hook. The thin manager is made lazily on the first request while running and shares
 * that proxy.
 */
package com.dorvavia.statistics.thinclient.impl;

import com.dorvavia.application.ApplicationComponentImpl;
import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.FailureHandler;
import com.dorvavia.management.ProxyServiceControlledApi;
import com.dorvavia.management.ServiceControlStatusProvider;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.statistics.client.CacheSettings;
import com.dorvavia.statistics.thinclient.ServerUrl;
import com.dorvavia.statistics.thinclient.ThinManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ThinClientACImpl extends ApplicationComponentImpl implements FailureHandler, ServiceControlStatusProvider
{
    private final static Logger LOG = LogUtil.getLog();

    private ServerUrl _serverUrl;
    private CacheSettings _cacheSettings = new CacheSettings();

    /**
     * The proxy built in doInit; handed out to callers and the manager.
     */
    private ThinRemoteSupport _connection;
    private ThinManager _manager;
    /**
     * The unwrapped socket support, used directly only for the connect ping.
     */
    private ThinRemoteSupport _thinRemoteSupport;

    protected ThinClientACImpl(String moduleName, String componentName, String controlDescription, ServerUrl serverUrl)
            throws IllegalArgumentException
    {
        super(moduleName, componentName, controlDescription);
        _serverUrl = serverUrl;
        _manager = null;
    }

    public void setServerUrl(ServerUrl serverUrl) throws IllegalApplicationStateException, IllegalArgumentException
    {
        synchronized (getStateChangeMutex())
        {
            ensureStateNew("setServerUrl");
            ConfigUtil.checkNotNullParam(serverUrl, "serverUrl");
            try
            {
                // A clone is stored so later changes to the caller's object do not reach this
                // component; the getter clones again for the same reason.
                _serverUrl = (ServerUrl) serverUrl.clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new RuntimeException("This is a bug.", e);
            }


            LOG.config(getCompoundName() + ", serverUrl: " + _serverUrl);
        }
    }

    public ServerUrl getServerUrl()
    {

        synchronized (getStateChangeMutex())
        {
            try
            {
                return (ServerUrl) _serverUrl.clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new RuntimeException("This is a bug.", e);
            }
        }
    }

    public void setCacheSettings(CacheSettings cacheSettings) throws IllegalApplicationStateException,
            IllegalArgumentException
    {
        // The null check runs before the mutex is taken and before the state check.
        ConfigUtil.checkNotNullParam(cacheSettings, "cacheSettings");

        synchronized (getStateChangeMutex())
        {
            ensureStateNew("setCacheSettings");
            _cacheSettings = new CacheSettings(cacheSettings);

            LOG.config(getCompoundName() + ", cacheSettings: " + _cacheSettings);
        }
    }

    public CacheSettings getCacheSettings()
    {
        synchronized (getStateChangeMutex())
        {
            return new CacheSettings(_cacheSettings);
        }
    }

    public void readConnectionProperties(ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException, ConnectionPropertiesConfigurationException
    {
        ConfigUtil.checkNotNullParam(connectionProperties, "connectionProperties");

        // The lookup uses the class of the current URL; when nothing is configured the current URL
        // stays, otherwise setServerUrl applies and demands the new state.
        ServerUrl serverUrl = connectionProperties.getBean(getModuleName(), "serverUrl", _serverUrl.getClass());

        if (null != serverUrl)
        {
            setServerUrl(serverUrl);
        }
    }

    /**
     * Creates the manager once, from the proxy and current cache settings with a null calendar;
     * every later caller gets the same instance.
     */
    public ThinManager getThinManager() throws ApplicationNotRunningException
    {
        synchronized (getStateChangeMutex())
        {
            ensureStateRunning();

            if (_manager == null)
            {
                _manager = new ThinManagerImpl(_connection, _cacheSettings.getRemoteGroupAllowedOldness(),
                        _cacheSettings.getDefaultMaxGroups(), null);
            }

            return _manager;
        }
    }

    public ThinRemoteSupport getThinRemoteSupport() throws ApplicationNotRunningException
    {
        synchronized (getStateChangeMutex())
        {
            ensureStateRunning();
            return _connection;
        }
    }

    protected abstract void doInitAfterThinInit() throws InitFailedException;
    protected abstract void doBeforeThinDestroy();
    
    /**
     * The order matters: beans first, then the raw support, then the proxy around it, and only
     * then the subclass hook, which can rely on the connection existing.
     */
    @Override
    public void doInit() throws InitFailedException
    {
        addManagedBean(new StandardDescriptiveManagedBean(null, _serverUrl, DetailLevel.CONFIG, null,
                "ThinClientServerUrl"));
        addManagedBean(new StandardDescriptiveManagedBean(null, _cacheSettings, DetailLevel.CONFIG, null,
                "ThinClientCacheSettings"));
        addManagedBean(new StandardDescriptiveManagedBean(ThinClientCacheMBean.class, new ThinClientCacheMBeanImpl(this), DetailLevel.INFO, null,
                "ThinClientCache"));
        
        LOG.info(getCompoundName() + ", serverUrl: " + _serverUrl);

        String protocol = _serverUrl.getProtocol();

        // Http servers are reached by full URL; any other protocol by host and port.
        if ("http".equalsIgnoreCase(protocol))
        {
            _thinRemoteSupport = new ThinRemoteSupportSocketImpl(_serverUrl.getUrl());
        }
        else
        {
            _thinRemoteSupport = new ThinRemoteSupportSocketImpl(_serverUrl.getHost(), _serverUrl.getPort());
        }

        try
        {
            // This component serves as both the failure handler and the status provider of the
            // proxy.
            _connection = (ThinRemoteSupport) ProxyServiceControlledApi.create(ThinRemoteSupport.class, _thinRemoteSupport, this, this,
                    getCompoundName(), ServiceNotAvailableException.class);
        }
        catch (NoSuchMethodException e)
        {
            throw new RuntimeException("This is a bug.", e);
        }
        
        doInitAfterThinInit();
        
    }
    
    @Override
    protected void doDestroy()
    {
        doBeforeThinDestroy();
    }

    @Override
    protected void doConnect() throws Exception
    {
        // Ping the unwrapped support directly, bypassing the failure-handling proxy.
        _thinRemoteSupport.ping();

        // Reached only when the ping throws nothing.
        setConnected();
    }

    @Override
    protected void doStartServing()
    {
        setServing();
    }

    @Override
    protected void doStopServing()
    {
    }

    @Override
    protected void doDisconnect()
    {
        setDisconnected();
    }

    @Override
    protected boolean needConnectToServe()
    {
        return false;
    }

    /**
     * Marks the component disconnected, logs the failure with the current status, and returns the
     * exception for the caller to throw.
     */
    public ServiceNotAvailableException handleFailure(Object implementor, Throwable throwable)
    {
        setDisconnected();

        String msg = "Communication failure for " + getCompoundName() + " status is now " + this + ".";

        LOG.log(Level.WARNING, msg, throwable);

        return new ServiceNotAvailableException(msg, throwable);
    }

    public boolean isProxyConnected()
    {
        return this.isConnected();
    }
}
