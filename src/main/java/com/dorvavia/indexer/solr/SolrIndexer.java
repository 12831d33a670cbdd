/*
 * Runs Solr indexing of CM content as an application component driven by heartbeats. doConnect
 * builds the SolrManager on first use through setupManager, which also registers management beans
 * and creates one ping-only Solr client per index core. The first connect does not ping, while
 * later connects require every ping to succeed. Each heartbeat checks that the CM client is
 * serving, ensures start event ids are set, pings Solr until it has once been reachable, then
 * indexes the next batch. Indexing errors that look like connection trouble and are confirmed by a
 * failed ping disconnect the component. doDestroy shuts down the HTTP connection managers and the
 * per-index executors.
 */
package com.dorvavia.indexer.solr;

import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ApplicationComponentImpl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.application.NeedHeartbeat;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.indexer.SolrIndexInstance;
import com.dorvavia.indexer.SolrManager;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.FailureHandler;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.search.solr.SolrServerUrl;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.common.SolrException;

/**
 * A solr application component, which uses the {@link SolrManager} to
 * add the content that is needed in solr.
 */
public class SolrIndexer extends ApplicationComponentImpl implements ApplicationComponent, NeedHeartbeat, FailureHandler
{
    private final static Logger LOG = LogUtil.getLog();

    private final static String DEFAULT_COMPONENT_NAME = "solrClient";

    private static final String DEFAULT_MODULE_NAME = "index";

    /**
     * Resolves to "index_solrClient".
     */
    public final static String DEFAULT_COMPOUND_NAME = DEFAULT_MODULE_NAME + "_" + DEFAULT_COMPONENT_NAME;
    
    private final CmClient _cmClient;

    /**
     * One client per index core, filled in setupManager and used only by isSolrAvailable and shut
     * down in doDestroy.
     */
    private final ArrayList<CommonsHttpSolrServer> _solrPingServers;

    /**
     * The instance of the solr manager that this instance will use 
     * to manage adding content to solr.
     */
    private SolrManager _solrManager;

    /**
     * The solr Url value that is to be used for this instance of the solrManager.
     */
    private SolrServerUrl _solrServerUrl = new SolrServerUrl();

    /**
     * Boolean to determine if this instance has been initially started.
     */
    private boolean _isInitiallyStarted;
    
    /**
     * Becomes true the first time every ping server answers. From then on heartbeat stops pinging
     * before each batch and relies on handleFailure to notice outages. It is volatile because it
     * is read by heartbeat and also written from isSolrAvailable.
     */
    private volatile boolean hasEverBeenAvailable;

    /**
     * Counts heartbeats spent pinging before Solr was first reached, so the "not available"
     * message can be throttled.
     */
    private AtomicInteger failedAttempts = new AtomicInteger();
    
    /**
     * Initializes the {@link SolrIndexer} with the given arguments. 
     * 
     * @param cmClient the client used to communicate with cm.
     */
    public SolrIndexer(CmClient cmClient)
    {
        super(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME,
                "Needs connect to serve");

        _cmClient = cmClient;
        _solrPingServers = new ArrayList<CommonsHttpSolrServer>();
    }

    /**
     * Sets the solr url value, which is to be used by this instance.
     * 
     * @param solrServerUrl
     *            The url.
     */
    public void setSolrServerUrl(SolrServerUrl solrServerUrl) 
        throws IllegalApplicationStateException, IllegalArgumentException
    {
        synchronized (getStateChangeMutex()) 
        {
            // The URL can only be changed while the component is still in its new state, and a
            // null argument is rejected.
            ensureStateNew("solrServerUrl");
            ConfigUtil.checkNotNullParam(solrServerUrl, "solrServerUrl");
            
            // Stores a new SolrServerUrl built from the argument rather than the argument itself,
            // and the getter hands out a new one as well.
            _solrServerUrl = new SolrServerUrl(solrServerUrl);
            LOG.config("solrServerUrl = '" + solrServerUrl + "'");
        }
    }

    /**
     * Gets the solr server url value, which has been set, by the 
     * {@link #setSolrServerUrl(SolrServerUrl)} method.
     * 
     * @return The server url value.
     */
    public SolrServerUrl getSolrServerUrl()
    {
        synchronized (getStateChangeMutex()) 
        {
            return new SolrServerUrl(_solrServerUrl);
        }
    }

    /**
     * Checks that the CM Client is serving and that the 
     * communication with the solr server works.
     * 
     * If these two states are valid, then indexing begins.
     */
    public void heartbeat(long time)
    {
        if (!_cmClient.getServiceControl().isServing()) 
        {
            LOG.fine("No solr indexing since CM client is not serving.");
            return;
        }
        
        try
        {
            // This runs on every serving heartbeat, before any Solr availability check. If it
            // fails, the heartbeat ends without indexing and is tried again on the next one.
            _solrManager.ensureStartEventIdsSet();
        }
        catch (Exception e)
        {
            logWarning(e, "Error setting start event ids");
            return;
        }
        
        if (!hasEverBeenAvailable)
        {
            // Only every tenth attempt logs the one-line INFO message. Attempts 0, 10 and 20 log
            // it, while attempts 1 to 9 log only at FINE.
            boolean logOneLineWarning = (failedAttempts.getAndIncrement() % 10) == 0; 
            
            if (!isSolrAvailable(logOneLineWarning)) {
                // A failed ping leaves the component disconnected and not serving, so the
                // isServing check below ends this heartbeat.
                setDisconnectedAndNotServing();
            }
        }

        if (!isServing()) {
            LOG.fine("No solr indexing since solr is not serving.");
            return;
        }
        
        try
        {
            _solrManager.indexNextBatchFromProvider();
        }
        catch (Exception e)
        {
            // handleFailure returns true only when it has already disconnected and logged the
            // error. Otherwise the error is logged here and the next heartbeat tries again.
            if (!handleFailure(e)) {
                logWarning(e, "Can not index content");
            }
        }
    }

    /**
     * Gets the solr manager, used by this instance.
     * 
     * @return The solr manager, used to execute solr methods.
     */
    public SolrManager getIndexManager() 
    {
        // The running-state check is made under the mutex, but the manager is returned after the
        // mutex is released.
        synchronized(getStateChangeMutex()) {
            ensureStateRunning();
        }

        return _solrManager;
    }

    public void readConnectionProperties(
            ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException,
                ConnectionPropertiesConfigurationException
    {
        ConfigUtil.checkNotNullParam(connectionProperties, "connectionProperties");
        
        // Looks up a SolrServerUrl bean under the module name "index". If none is configured, the
        // default URL field is kept.
        SolrServerUrl solrServerUrl = connectionProperties.getBean(getModuleName(), "solrServerUrl", SolrServerUrl.class);
        
        if (solrServerUrl != null) {
            setSolrServerUrl(solrServerUrl);
        }        
    }
    
    private void shutDownMultiThreadedHttpConnectionManager(CommonsHttpSolrServer solrServer) {
                
        HttpConnectionManager httpConnectionManager = solrServer.getHttpClient().getHttpConnectionManager();
        
        // Only multi-threaded connection managers are shut down here. Any other kind is left as it
        // is.
        if (httpConnectionManager instanceof MultiThreadedHttpConnectionManager) {
            ((MultiThreadedHttpConnectionManager)httpConnectionManager).shutdown();
        }
    }

    @Override
    protected void doInit() throws InitFailedException
    {
        // The manager is set up in doConnect().
    }

    @Override
    protected void doDestroy()
    {
        for (CommonsHttpSolrServer solrServer : _solrPingServers){
            shutDownMultiThreadedHttpConnectionManager(solrServer);
        }
        
        // The manager is null when setup never succeeded, and then only the ping servers need
        // shutting down.
        if (_solrManager != null) {
            for (SolrIndexInstance solrIndex : _solrManager.getIndexInstances().values()) {
                solrIndex.cancelEnquedIndexTask();
                solrIndex.shutdownExecutorService();
                // Each index's Solr server is cast to CommonsHttpSolrServer so that its connection
                // manager can be reached.
                shutDownMultiThreadedHttpConnectionManager((CommonsHttpSolrServer)(solrIndex.getSolrServer()));
            }
        }
    }

    protected void setupManager() throws InitFailedException {
        
        LOG.info(getCompoundName() + ", solrServerUrl: " + _solrServerUrl);

        try
        {
            _solrManager = SolrManager.createSolrManager(this,
                    _cmClient.getPolicyCMServer(), _cmClient.getPolicyModelDomain(),
                    _cmClient.getContentRepository(),
                    getSolrServerUrl().getUrl());
        }
        catch (CMSServiceUnavailableException e)
        {
            // The warning is skipped when the system property
            // dorvavia.ignoreInitialConnectionFailure is "true". Either way the manager stays
            // null, so the next doConnect tries setup again.
            if(!"true".equals(System.getProperty("dorvavia.ignoreInitialConnectionFailure"))) {
                LOG.log(Level.WARNING, "Solr indexer can't connect to CM server, will retry later", e);
            }
            
            // The manager stays null, so the next doConnect calls setupManager again, and the
            // return skips bean and ping-server setup for this attempt.
            setDisconnectedAndNotServing();
            
            return;
        }

        addManagedBean(new StandardDescriptiveManagedBean(null, _solrServerUrl, DetailLevel.CONFIG, null, "SolrServerUrl")); 
        
        Map<String, SolrIndexInstance> indexes = _solrManager.getIndexInstances();

        for (String indexPropertyName : indexes.keySet()) {

            SolrIndexInstance indexInstance = indexes.get(indexPropertyName);

            // Registers one SolrIndexMbean per index under "solrIndexes", named by the index's
            // property name.
            addManagedBean(new StandardDescriptiveManagedBean(SolrIndexSummaryMBeanInterface.class, 
                    new SolrIndexMbean(indexInstance), DetailLevel.TOP_LEVEL_STATUS, "solrIndexes", indexPropertyName));

            String coreName = indexInstance.getCoreName();
            
            // The ping URL is the server URL joined with the core name.
            String solrUrl = getUrl(coreName);
            
            try
            {
                CommonsHttpSolrServer server = new CommonsHttpSolrServer(solrUrl);
                
                // The retry handler allows zero retries and no resending of requests that were
                // already sent. Together with setMaxRetries(0) and the 10-second timeouts below, a
                // ping against an unreachable Solr fails quickly instead of holding up the
                // heartbeat.
                server.getHttpClient().getParams().setParameter("http.method.retry-handler", 
                		new DefaultHttpMethodRetryHandler(0, false));
                
                server.setConnectionManagerTimeout(10000);
                server.setConnectionTimeout(10000);
                server.setMaxRetries(0);
                server.setSoTimeout(10000);
                
                _solrPingServers.add(server);
            }
            catch (MalformedURLException e)
            {
                throw new InitFailedException(getComponentName() + "Url: '"
                        + solrUrl + "' malformed", e);
            }
        }
    }

    /**
     * Returns the solr url value appended with the value passed into this method.
     * 
     * @param indexName
     *            The value to append url with.
     * 
     * @return the appended url
     */
    private String getUrl(String indexName)
    {
        // A slash is added only when the URL has no trailing slash and the name has no leading
        // one. For example, "solr" and "news" give "solr/news", and "solr/" and "news" also give
        // "solr/news". In every other case the two are joined as they are.
        if (!_solrServerUrl.getUrl().endsWith("/")
                && !indexName.startsWith("/"))
        {
            return _solrServerUrl.getUrl() + '/' + indexName;
        }
        else
        {
            return _solrServerUrl.getUrl() + indexName;
        }
    }

    @Override
    protected void doConnect() throws Exception
    {
        // If setupManager could not build the manager, the component stays disconnected until the
        // next connect attempt.
        if (_solrManager == null) {
            setupManager();
            if (_solrManager == null) {
                return;
            }
        }
        
        // Only reconnects ping. The first connect succeeds without Solr being reachable, and
        // heartbeat then pings until Solr answers. On a reconnect, a failed ping leaves the
        // component disconnected.
        if (_isInitiallyStarted)
        {
            if (isSolrAvailable(false)) {
                setConnected();
                LOG.info("Successfully connected to " + _solrServerUrl);
            }
        }
        else
        {
            setConnected();
            _isInitiallyStarted = true;
        }
    }

    @Override
    protected void doDisconnect()
    {
        // we don't really have an open connection
        setDisconnected();
    }

    @Override
    protected void doStartServing()
    {
        setServing();
    }

    @Override
    protected void doStopServing()
    {
        setNotServing();
    }

    @Override
    protected boolean needConnectToServe()
    {
        // Serving requires the component to be connected first.
        return true;
    }

    @Override
    public ApplicationComponentControl getServiceControl()
    {
        return this;
    }

    private void logWarning(Exception e, String message)
    {
        // With FINE enabled, the full stack trace is logged. Otherwise a single line is logged,
        // using the exception's message or its toString when the message is null.
        if (LOG.isLoggable(Level.FINE))
        {
            LOG.log(Level.WARNING, message, e);
        }
        else
        {
            String details = e.getMessage();

            if (details == null)
            {
                details = e.toString();
            }

            LOG.warning(message + ": " + details);
        }

    }

    public boolean isSolrAvailable(boolean logOneLineWarning) {
        // All servers must answer, and the first failed ping ends the check with false. With no
        // ping servers the loop is skipped, so the result is true.
        for (CommonsHttpSolrServer server : _solrPingServers) {
        	try {
        		server.ping();        		
        	} catch (Throwable e) {
        		if (logOneLineWarning) {
        			LOG.log(Level.INFO, String.format("Solr webapp not available at '%s'. Waiting for it to come up: %s.",
        					server.getBaseURL(), e.getMessage()));
        		}
        		
				LOG.log(Level.FINE, "Failed to ping Solr server.", e);
        	    return false;
            }
        }
                
        // This is set only after every ping has succeeded, and nothing here sets it back to false.
        hasEverBeenAvailable = true;
        return true;
    }

	public boolean handleFailure(Throwable error) {
		// Returns true only when this component was disconnected because of the error.
		if (shouldDisconnectFromException(error)) {
			handleFailure(this, error);
			return true;
		} else {
			return false;
		}
	}
    
	/**
	 * Is this throwable probably caused by a condition for which we should disconnect? 
	 */
	boolean shouldDisconnectFromException(Throwable error) {
		if (isProbableCauseToDisconnect(error)) {
			// Solr errors alone are not enough to disconnect. A fresh ping must also fail, so an
			// error from a Solr that still answers pings leaves the component serving.
			return !isSolrAvailable(false);
		} else {
			return false;
		}		
	}
    
	/**
	 * Does the exception indicate a condition under which we should disconnect?
	 */
	private boolean isProbableCauseToDisconnect(Throwable error) {
		// A SolrServerException counts only when its root cause is an IOException or a
		// SolrException. A direct SolrException always counts, and any other type, or a null root
		// cause, does not.
		if (error instanceof SolrServerException) {
			Throwable solrRootCause = ((SolrServerException)error).getRootCause();
        	
        	if (solrRootCause instanceof IOException) {
        		return true;
        	} else if (solrRootCause instanceof SolrException) {
        		return true;
        	}
		} else if (error instanceof SolrException) {
    		return true;
    	}
    	
		return false;
	}    
    
	/**
	 * Disconnect from the current Solr application instance.
	 */
    public ServiceNotAvailableException handleFailure(Object implementor, Throwable exception)
    {
        LOG.log(Level.WARNING, "SolrIndexerApplicationComponent failure. Disconnecting.");
        
    	// Marks the component disconnected and not serving, so heartbeat stops indexing until a
    	// later doConnect sees Solr answer a ping.
    	setDisconnectedAndNotServing();
        
        String msg = "Communication failure for " + implementor + " status is now " + this + ".";
        
        LOG.log(Level.WARNING, msg, exception);
        
        // The exception is built and returned, not thrown. The one-argument handleFailure ignores
        // it.
        return new ServiceNotAvailableException(msg, exception);        
    }
}
