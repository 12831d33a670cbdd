/*
 * Runs an HTTP client component through the application lifecycle. The environment and config
 * setters accept values only while the component is NEW. doInit builds a pooled Apache HttpClient
 * and a status proxy to the content hub, and doConnect uses that proxy to check the hub's product
 * version and serving flag before marking the component connected. Subclasses reuse httpClient and
 * _httpEnvironment after calling super.doInit, and doDestroy shuts the connection pool down.
 * Remote failures go through handleFailure, which pings the hub and disconnects only when that
 * ping fails as well.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.ApplicationComponentImpl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.common.ProductVersion;
import com.dorvavia.common.lang.ClassUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.ejb.installation.ProductVersionMissmatchException;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.FailureHandler;
import com.dorvavia.management.ServiceControlStatusProvider;
import com.dorvavia.management.ServiceNotAvailableException;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.tornado.brap.client.ServiceProxyFactory;
import no.tornado.brap.exception.RemotingException;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Base class for all HTTP-based service controlled components.
 */
public abstract class HttpClientInternal
    extends ApplicationComponentImpl
    implements ServiceControlStatusProvider, FailureHandler
{
    private static final Logger LOG =
        LogUtil.getLog();      

    /**
     * Defaults apply when nothing is set; both fields are replaced only by copies, so no caller
     * holds a reference into this state.
     */
    protected HttpEnvironment _httpEnvironment = new HttpEnvironment();
    protected HttpConfig _httpConfig = new HttpConfig();
    /**
     * Assigned as a side effect of createHttpClient and shut down in doDestroy; it stays null
     * until init builds the client.
     */
    protected PoolingClientConnectionManager _connectionManager;
    /**
     * Proxy to the hub's status service, set in doInit; ping and validateProductVersion both call
     * it, so doConnect requires init to have run first.
     */
    protected ContentHubStatusProvider _contentHubStatus;
    /**
     * Client built in doInit; subclasses pass it to their own service proxies so that all calls
     * share one connection pool.
     */
    protected HttpClient httpClient;

    public HttpClientInternal(String moduleName, String componentName,
        String controlDescription)
    throws IllegalArgumentException
    {
        super(moduleName, componentName, controlDescription);
    }

    public HttpClientInternal(String moduleName, String componentName,
        String controlDescription, int statusAtNew, int statusAtInit,
        int statusAtDestroy)
    throws IllegalArgumentException
    {
        super(moduleName, componentName, controlDescription, statusAtNew,
            statusAtInit, statusAtDestroy);
    }

    /**
     * Set the Http environment of this instance. Must be called before init.
     * 
     * @throws IllegalApplicationStateException
     *           if {@link Application} state is not NEW.
     * @throws IllegalArgumentException
     *           if httpEnvironment is null.
     */
    public void setHttpEnvironment(HttpEnvironment httpEnvironment)
            throws IllegalApplicationStateException
    {
        ConfigUtil.checkNotNullParam(httpEnvironment, "httpEnvironment");
        
        // Holding the state mutex keeps the NEW check and the assignment together, so no state
        // change can slip in between them.
        synchronized (getStateChangeMutex()) {
            ensureStateNew("httpEnvironment");

            // Stores a copy, so later changes to the caller's object do not reach this component.
            _httpEnvironment = new HttpEnvironment(httpEnvironment);
            
            LOG.config("httpEnvironment = '" + httpEnvironment + "'");
        }
    }

    /**
     * Get the Http environment of this instance.
     */
    public HttpEnvironment getHttpEnvironment()
    {
        return new HttpEnvironment(_httpEnvironment);
    }

    public void setHttpConfig(HttpConfig httpConfig)
            throws IllegalApplicationStateException {
    	ConfigUtil.checkNotNullParam(httpConfig, "httpConfig");
    	
    	synchronized (getStateChangeMutex()) {
    		ensureStateNew("httpConfig");
    		
    		// Follows the same NEW-only rule and copying as setHttpEnvironment; the timeouts and
    		// keep-alive flag are read only once, in createHttpClient during init.
    		_httpConfig = new HttpConfig(httpConfig);
    	}
    }

    public HttpConfig getHttpConfig() {
    	return new HttpConfig(_httpConfig);
    }

    /**
     * @see ApplicationComponent#readConnectionProperties
     */
    public void readConnectionProperties(ConnectionProperties connectionProperties)
        throws IllegalApplicationStateException, ConnectionPropertiesConfigurationException
    {
        ConfigUtil.checkNotNullParam(connectionProperties, "connectionProperties");
        
        // Looks up an httpEnvironment bean under this component's module name; a null result keeps
        // the current environment, otherwise setHttpEnvironment applies its NEW-state rule.
        HttpEnvironment httpEnvironment = connectionProperties.getBean(getModuleName(),
                "httpEnvironment", HttpEnvironment.class);
        
        if (null != httpEnvironment) {
        	setHttpEnvironment(httpEnvironment);
        }
    }

    @Override
    public ServiceNotAvailableException handleFailure(Object implementor, Throwable throwable) {
        // Only remoting failures are handled here; for any other throwable the method returns null
        // and leaves the failure to the caller.
        if (throwable instanceof RemotingException) {
            // Try to ping. If it still works, do not go into disconnected state.
            try {
                ping();
            } catch (Exception e) {
                // Any exception from the ping, including a runtime failure of the proxy, moves the
                // component to disconnected and not serving.
                LOG.log(Level.SEVERE, "HttpClient failure, and ping failed. Disconnecting.", throwable);
                setDisconnectedAndNotServing();
            }            
            
            // The message and the returned exception are produced whether or not the ping
            // succeeded; the status text comes from this component's toString after any
            // disconnect.
            String msg = "Communication failure (" + throwable.toString() +
                ") for " + getCompoundName() + ", status is now " + this + ".";

            LOG.log(Level.WARNING, msg);

            return new ServiceNotAvailableException(msg, throwable);
        }
        
        return null;
    }

    /**
     * Implementation of {@link ServiceControlStatusProvider} interface,
     * reports whether this instance is serving.
     */
    @Override
    public boolean isProxyConnected()
    {
        // Connection status is reported as the serving flag, not as a separate connected flag.
        return isServing();
    }

    /**
     * Adaption to abstract interface of {@link ApplicationComponentImpl}.
     */
    @Override
    protected void doStartServing()
    {
        setServing();
    }

    /**
     * Adaption to abstract interface of {@link ApplicationComponentImpl}.
     */
    @Override
    protected void doStopServing()
    {
        setNotServing();
    }

    /**
     * Adaption to abstract interface of {@link ApplicationComponentImpl}.
     */
    @Override
    protected void doConnect() throws Exception
    {
        // The version check runs before the ping, so a mismatched hub is rejected even when it is
        // serving; setConnected is reached only if neither call throws.
        validateProductVersion();
        
        ping();

        setConnected();
    }

    /**
     * Adaption to abstract interface of {@link ApplicationComponentImpl}.
     */
    @Override
    protected void doDisconnect()
    {
        setDisconnected();
    }

    /**
     * Adaption to abstract interface of {@link ApplicationComponentImpl}.
     */
    @Override
    protected void doInit() throws InitFailedException
    {
        LOG.info(getComponentName() + ", httpEnvironment: " + _httpEnvironment);
        LOG.info(getComponentName() + ", httpConfig: " + _httpConfig);
        
        // Besides returning the client, createHttpClient sets _connectionManager and registers the
        // managed beans as side effects.
        httpClient = createHttpClient();

        // The status proxy targets the service URL with /content-hub-status appended and shares
        // the pooled client.
        _contentHubStatus =
            ServiceProxyFactory.createProxy(ContentHubStatusProvider.class, httpClient,
                _httpEnvironment.getServiceUrl() + "/content-hub-status");
    }
    
    /**
     * Adaption to abstract interface of {@link ApplicationComponentImpl}.
     */
    @Override
    protected void doDestroy()
    {
        // The null check skips shutdown when init never got as far as creating the pool.
        if (_connectionManager != null) {
            _connectionManager.shutdown();
        }
    }

    @Override
    protected boolean needConnectToServe()
    {
        return true;
    }

	protected HttpClient createHttpClient() {
    	_connectionManager = new PoolingClientConnectionManager();
    	// The per-route and total limits are both 200, so a single route can use the whole pool.
    	_connectionManager.setDefaultMaxPerRoute(200);
    	_connectionManager.setMaxTotal(200);

    	SyncBasicHttpParams httpParams = new SyncBasicHttpParams();

    	// Config values are in seconds; the conversion gives milliseconds (for example 30 becomes
    	// 30000), narrowed to int as HttpConnectionParams takes.
    	HttpConnectionParams.setConnectionTimeout(httpParams, (int) TimeUnit.MILLISECONDS.convert(_httpConfig.getConnectTimeoutSeconds(), TimeUnit.SECONDS));
    	HttpConnectionParams.setSoTimeout(httpParams, (int) TimeUnit.MILLISECONDS.convert(_httpConfig.getReadTimeoutSeconds(), TimeUnit.SECONDS));
    	HttpConnectionParams.setSoKeepalive(httpParams, _httpConfig.isKeepAlive());

    	DefaultHttpClient httpClient = new DefaultHttpClient(_connectionManager, httpParams);

    	httpClient.setKeepAliveStrategy( new ConnectionKeepAliveStrategy() {
    		// For a response header Keep-Alive: timeout=5, the first timeout element yields
    		// 5*1000-1000 = 4000 ms; a non-numeric value, or no timeout element at all, gives 5000
    		// ms.
    		public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
    			// Honor 'keep-alive' header, one second shorter than the server's timeout
    			HeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator("Keep-Alive"));
    			while (it.hasNext()) {
    				HeaderElement he = it.nextElement();
    				String param = he.getName();
    				String value = he.getValue();

    				// Elements without a value are skipped, and the parameter name is matched
    				// ignoring case.
    				if (value != null && param.equalsIgnoreCase("timeout")) {
    					try {
    						return Long.parseLong(value) * 1000L - 1000L;
    					} catch (NumberFormatException ignore) {
    						// Bad timeout format in keep-alive header. Fallback to generic keep-alive for 5 seconds.
    						return 5000L;
    					}
    				}
    			}
    			
    			// Short-lived keep-alive
    			return 5000L;
    		}
    	});

    	// Exposes the client, the pool and the parameters as three managed beans under one group;
    	// the client and parameter views use FINE detail, the pool uses INFO.
    	addManagedBeans(new StandardDescriptiveManagedBean[] {
    			new StandardDescriptiveManagedBean(HttpClientStatusMBean.class,
    					new HttpClientStatus(httpClient), DetailLevel.FINE, HttpClientStatus.HTTP_CLIENT_STATUS_GROUP, ClassUtil.getClassNameWithoutPackage(HttpClientStatus.class)),
    					new StandardDescriptiveManagedBean(ConnectionManagerStatusMBean.class,
    							new ConnectionManagerStatus(_connectionManager), DetailLevel.INFO, HttpClientStatus.HTTP_CLIENT_STATUS_GROUP, ClassUtil.getClassNameWithoutPackage(ConnectionManagerStatus.class)),
    							new StandardDescriptiveManagedBean(HttpParamsStatusMBean.class,
    									new HttpParamsStatus(httpParams), DetailLevel.FINE, HttpClientStatus.HTTP_CLIENT_STATUS_GROUP, ClassUtil.getClassNameWithoutPackage(HttpParamsStatus.class))
    	});

    	return httpClient;
    } 

    private void validateProductVersion() throws ProductVersionMissmatchException {
        // Asks the hub for its version through the status proxy; any version not equal to this
        // client's code version blocks the connect.
        ProductVersion contentHubVersion = _contentHubStatus.getProductVersion();

        if (!ProductVersion.CODE.equals(contentHubVersion)) {
            throw new ProductVersionMissmatchException("The Dorvavia version of this client (" + ProductVersion.CODE +
                    ") does not match the content hub version (" + contentHubVersion + "), they have to match to allow a connect.");
        }
    }

    private void ping() throws ServiceNotAvailableException {
        // A failure of the proxy call itself propagates unchanged; only a hub reporting that it is
        // not serving becomes ServiceNotAvailableException.
        if (!_contentHubStatus.isServing()) {
            throw new ServiceNotAvailableException("The Content Hub is not available, try reconnecting later.");
        }
    }
}
