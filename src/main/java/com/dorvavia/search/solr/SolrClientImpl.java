/*
 * Runs a Solr connection as an application component. Configuration setters call ensureStateNew
 * under the state-change mutex, and doInit builds two HTTP servers from the server URL and index
 * name: one for queries and one with short timeouts and no retries that is used only for pinging.
 * A search checks the running and serving state, passes a copy of the query through the configured
 * decorators and then the built-in ones, and hands it to a lazily created searcher. When an error
 * looks connection-related and a ping also fails, handleFailure marks the component disconnected
 * and not serving, and a later doConnect reconnects only if a ping succeeds.
 */
package com.dorvavia.search.solr;

import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ApplicationComponentImpl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.indexer.MetaDataSearcherSolr;
import com.dorvavia.indexer.SolrSearcher;
import com.dorvavia.indexer.SolrSearcherRaw;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.FailureHandler;
import com.dorvavia.management.ServiceControlStatusProvider;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.search.metadata.MetaDataSearchResult;
import com.dorvavia.search.metadata.MetaDataSearcher;
import com.dorvavia.search.metadata.SearchCriteria;
import com.dorvavia.search.metadata.SearchFailedException;
import com.dorvavia.search.metadata.SolrSearchResultImpl;
import com.dorvavia.search.solr.schema.IndexFields;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.common.SolrException;

public class SolrClientImpl extends ApplicationComponentImpl implements
		ServiceControlStatusProvider, FailureHandler
{
    private final static Logger LOG = LogUtil.getLog();

    /**
     * Lets doConnect tell its first call, which connects without a ping, apart from later calls,
     * which need a successful ping.
     */
    private boolean isInitiallyStarted = false;

	/** Solr server URL. */
    private SolrServerUrl _solrServerUrl = new SolrServerUrl();

    /** Solr index name. */
    private SolrIndexName _indexName = new SolrIndexName();

	/** Solr server (connection to Solr), used for queries. */
	private SolrServer _solrServer;
	
	/**
	 * Solr server (connection to Solr), used to ping the server (thus setting other 
	 * connection timeout parameters aggressively to short values).  
	 */
	private SolrServer _solrServerPing;

	/**
	 * Volatile so that the unlocked null check in getMetaDataSearcher sees a searcher fully built
	 * by another thread; _solrSearcher works the same way.
	 */
	private volatile MetaDataSearcher _metadataSearcher;

	private volatile SolrSearcher _solrSearcher;
	
    private final CmClient _cmClient;

	private Object metadataSearcherMutex = new Object();
	private Object solrSearcherMutex = new Object();

    private QueryDecoratorSettings queryDecoratorsSettings = new QueryDecoratorSettings();
    
    private SolrSearchClientSettings solrSearchClientSettings = new SolrSearchClientSettings();

	/**
	 * Built-in decorators, filled by the constructor and applied after the configured ones on
	 * every SolrQuery search.
	 */
	private final List<QueryDecorator> _staticDecorators = new ArrayList<QueryDecorator>(1);

	public SolrClientImpl(String moduleName, String componentName,
			CmClient cmClient)
	throws IllegalArgumentException
	{
		super(moduleName, componentName, "Will not be able to serve when disconnected.");
        this._cmClient = cmClient;

        // Adds a negated filter query of the form -<needs-indexing field>:true, so documents whose
        // needs-indexing flag is true are left out.
        _staticDecorators.add(new QueryDecorator() {
				@Override
				public SolrQuery decorate(SolrQuery query) {
					return query.addFilterQuery(new String[] {"-" + IndexFields.NEEDS_INDEXING.fieldName() + ":true"});
				}
			});
		}

    public void setSolrServerUrl(SolrServerUrl solrServerUrl)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        synchronized (getStateChangeMutex()) {
            // ensureStateNew runs before the null check, so a late call fails on state before its
            // argument is examined; the other setters follow the same order.
            ensureStateNew("solrServerUrl");
            ConfigUtil.checkNotNullParam(solrServerUrl, "solrServerUrl");
            _solrServerUrl = new SolrServerUrl(solrServerUrl);
            LOG.config("solrServerUrl = '" + solrServerUrl + "'");
        }
    }

    public SolrServerUrl getSolrServerUrl()
    {
        synchronized (getStateChangeMutex()) {
            return new SolrServerUrl(_solrServerUrl);
        }
    }

    public void setIndexName(SolrIndexName indexName)
            throws IllegalApplicationStateException
    {
        synchronized (getStateChangeMutex()) {
            ensureStateNew("indexName");
            ConfigUtil.checkNotNullParam(indexName, "indexName");
            // Builds a new SolrIndexName from the argument's name, so later setName calls on the
            // caller's object do not affect this component.
            _indexName = new SolrIndexName(indexName);
            LOG.config("indexName = '" + _indexName + "'");
        }
    }

    public SolrIndexName getIndexName()
    {
        synchronized (getStateChangeMutex()) {
            return new SolrIndexName(_indexName);
        }
    }
    
    public void setQueryDecoratorSettings(QueryDecoratorSettings queryDecorators) throws IllegalApplicationStateException {
        synchronized (getStateChangeMutex()) {
            ensureStateNew("queryDecorators");
            ConfigUtil.checkNotNullParam(queryDecorators, "queryDecorators");
            this.queryDecoratorsSettings = new QueryDecoratorSettings(queryDecorators);
            LOG.config("queryDecorators = '" + queryDecoratorsSettings + "'");
        }
    }

    public SolrSearchClientSettings getSolrSearchClientSettings() {
        synchronized (getStateChangeMutex()) {
            return new SolrSearchClientSettings(this.solrSearchClientSettings);
        }
    }
    
    public void setSolrSearchClientSettings(SolrSearchClientSettings solrSearchClientSettings) throws IllegalApplicationStateException {
        synchronized (getStateChangeMutex()) {
            ensureStateNew("solrSearchClientSettings");
            ConfigUtil.checkNotNullParam(solrSearchClientSettings, "solrSearchClientSettings");
            this.solrSearchClientSettings = new SolrSearchClientSettings(solrSearchClientSettings);
            LOG.config("solrClientSettings = '" + solrSearchClientSettings + "'");
        }
    }

    /**
     * Reads connection properties - specifically the solrServerUrl property,
     * which is set if present.
     */
    public void readConnectionProperties(
            ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException,
            ConnectionPropertiesConfigurationException
    {
        ConfigUtil.checkNotNullParam(connectionProperties,
                "connectionProperties");

        // Looks up the bean under this component's module name. If it is absent the current URL is
        // kept; if present it goes through setSolrServerUrl and its state check.
        SolrServerUrl solrServerUrl = connectionProperties.getBean(getModuleName(),
                "solrServerUrl", SolrServerUrl.class);

        if (solrServerUrl != null) {
            setSolrServerUrl(solrServerUrl);
        }
    }

    public SolrServer getSolrServer()
    {
        synchronized (getStateChangeMutex()) {
            ensureStateRunning();
            return _solrServer;
        }
    }
    
    /**
     * Searches the metadata index for solr, using a lazily created searcher.
     * @deprecated Use {@link #search(SolrQuery)} instead.
     */
    @Deprecated
    public MetaDataSearchResult search(SearchCriteria searchCriteria)
            throws SearchFailedException
    {
		// Only the state check holds the mutex; the search itself runs outside it, so slow Solr
		// calls do not block state changes.
		synchronized (getStateChangeMutex()) {
            ensureStateRunning();
        }

        if (isServing()) {
        	try {
        		return getMetaDataSearcher().search(searchCriteria);
        	} catch (SearchFailedException e) {
        		// The cause is tested because isProbableCauseToDisconnect only matches
        		// SolrServerException and SolrException. The whole SearchFailedException is still
        		// passed to handleFailure for its log entry.
        		if (shouldDisconnectFromException(e.getCause())) {
        			throw new SearchFailedException(handleFailure(this, e));
        		}

        		throw e;
        	}
        } else {
            throw new SearchFailedException(
                    new ServiceNotAvailableException(getCompoundName()
                            + " is not serving"));
        }
    }

    /**
     * Searches using a solr query, returning the result in the format of solrj.
     * Note that this will call {@link SolrQuery#getCopy()} to create a copy of
     * the query, which is then modified by the query decorators.
     */
    public SolrSearchResultImpl search(SolrQuery query) throws SolrServerException,
			ServiceNotAvailableException
	{
		synchronized (getStateChangeMutex()) {
			ensureStateRunning();
		}

		if (isServing()) {
			try {
				return getSolrSearcher().search(applyQueryDecorators(query.getCopy()));
			} catch (SolrServerException e) {
				// If the error is not connection-like, or the ping still succeeds, it is rethrown
				// unchanged and the component keeps serving. Otherwise the
				// ServiceNotAvailableException from handleFailure is thrown in its place.
				if (shouldDisconnectFromException(e)) {
					throw handleFailure(this, e);
				}
				throw e;
			}

		} else {
			throw new ServiceNotAvailableException(getCompoundName() + " is not serving");
		}
	}

    private SolrQuery applyQueryDecorators(SolrQuery query) {
        // Configured decorators run first, in list order, each receiving the previous result. The
        // built-in filter is added last, so a configured decorator cannot remove it.
        for (QueryDecorator decorator : getQueryDecorators()) {
            query = decorator.decorate(query);
        }
        
        for (QueryDecorator decorator : _staticDecorators) {
            query = decorator.decorate(query);
        }
        
        return query;
    }

	MetaDataSearcher getMetaDataSearcher() {
		// Double-checked lazy creation. The first caller builds the searcher from getSolrServer,
		// which calls ensureStateRunning, and from the CM client's policy server; later callers
		// get it without locking.
		if (_metadataSearcher == null) {
			synchronized (metadataSearcherMutex) {
				if (_metadataSearcher == null) {
					_metadataSearcher = new MetaDataSearcherSolr.Factory().create(
							getSolrServer(), 
							_cmClient.getPolicyCMServer());
				}
			}
		}
		return _metadataSearcher;
    }

	SolrSearcher getSolrSearcher() {
		if (_solrSearcher == null) {
			synchronized (solrSearcherMutex) {
				if (_solrSearcher == null) {
					// The post cut-off is read from the settings only once, when this searcher is
					// created.
					_solrSearcher = new SolrSearcherImpl(new SolrSearcherRaw(
							getSolrServer(), solrSearchClientSettings.getPostCutOff()));
				}
			}
		}
		return _solrSearcher;
    }

	boolean shouldDisconnectFromException(Throwable error) {
		// A ping is sent only when the error looks connection-related. For example, a
		// SolrServerException with an IOException root cause plus a failed ping gives true, while
		// an IllegalStateException gives false without any ping.
		if (isProbableCauseToDisconnect(error)) {
			return !isSolrAvailable();
		} else {
			return false;
		}
	}

	private boolean isProbableCauseToDisconnect(Throwable error) {
		if (error instanceof SolrServerException) {
			Throwable solrRootCause = ((SolrServerException) error)
					.getRootCause();
			// A SolrServerException with any other root cause, including a null one, falls through
			// to false.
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

	private void shutDownMultiThreadedHttpConnectionManager(
			CommonsHttpSolrServer solrServer) {
		HttpConnectionManager httpConnectionManager = solrServer
				.getHttpClient().getHttpConnectionManager();
		// Only a MultiThreadedHttpConnectionManager is shut down; other manager types are left as
		// they are.
		if (httpConnectionManager instanceof MultiThreadedHttpConnectionManager) {
			((MultiThreadedHttpConnectionManager) httpConnectionManager)
					.shutdown();
		}
	}

    @Override
	protected void doDestroy()
	{
		shutDownMultiThreadedHttpConnectionManager((CommonsHttpSolrServer) _solrServer);
		shutDownMultiThreadedHttpConnectionManager((CommonsHttpSolrServer) _solrServerPing);
    }

    @Override
	protected void doInit() throws InitFailedException 
	{
    	LOG.info(getCompoundName() + ", solrServerUrl: " + _solrServerUrl
				+ ", indexName: " + _indexName);

        // The four configuration beans are registered before the servers are built, so they stay
        // registered even when the URL turns out to be malformed.
        addManagedBean(new StandardDescriptiveManagedBean(null, _solrServerUrl,
                DetailLevel.CONFIG, null, "SolrServerUrl"));

        addManagedBean(new StandardDescriptiveManagedBean(null, _indexName,
        		DetailLevel.CONFIG, null, "IndexName"));

        addManagedBean(new StandardDescriptiveManagedBean(null, queryDecoratorsSettings, DetailLevel.CONFIG, 
                null, "QueryDecorators"));

        addManagedBean(new StandardDescriptiveManagedBean(null, solrSearchClientSettings, DetailLevel.CONFIG, 
                null, "solrClientSettings"));
        
		try {
			CommonsHttpSolrServer solrQueryServer = new CommonsHttpSolrServer(getUrl());

			// The query server retries a failed request once and the ping server never retries;
			// false means a request that was already sent is not retried.
			DefaultHttpMethodRetryHandler queryRetryHandler = new DefaultHttpMethodRetryHandler(1, false);
			solrQueryServer.getHttpClient().getParams().setParameter(HttpMethodParams.RETRY_HANDLER, queryRetryHandler);
			
			_solrServer = solrQueryServer;
			
			CommonsHttpSolrServer solrPingServer = new CommonsHttpSolrServer(getUrl());

			DefaultHttpMethodRetryHandler pingRetryHandler = new DefaultHttpMethodRetryHandler(0, false);
			solrPingServer.getHttpClient().getParams().setParameter(HttpMethodParams.RETRY_HANDLER, pingRetryHandler);
			
			// All three limits are 10000 milliseconds, so a ping against an unresponsive server
			// gives up much sooner than a query would under the library defaults.
			solrPingServer.setConnectionManagerTimeout(10000L);
			solrPingServer.setConnectionTimeout(10000); // connection timeout
			solrPingServer.setMaxRetries(0);
			solrPingServer.setSoTimeout(10000); // read timeout
			_solrServerPing = solrPingServer;
			
		} catch (MalformedURLException e) {
			throw new InitFailedException(getComponentName() + "Url: '"
					+ _solrServerUrl + "' malformed", e);
		}
    }
    
    /**
     * Returns the base Url from the base url plus the index name.
     */
    private String getUrl()
    {
    	// Avoids a doubled or missing slash. A base URL ending in "/solr/" or "/solr", with index
    	// name core1, becomes ".../solr/core1" either way.
    	return _solrServerUrl.getUrl().endsWith("/") ?
	    		_solrServerUrl.getUrl() + _indexName.getName() :
	    		_solrServerUrl.getUrl() + "/" + _indexName.getName();
    }

    @Override
	protected void doConnect() throws Exception 
	{
    	// After the first call, for example following handleFailure, the component is marked
    	// connected only if a ping succeeds; otherwise nothing changes and nothing is thrown.
    	if (isInitiallyStarted) {
    		if (isSolrAvailable()) {
        		setConnected();
        		LOG.info("Successfully connected to " + _solrServerUrl);
        	}
    	} else {
    		setConnected();
    		isInitiallyStarted = true;
    	}
    }

    @Override
	protected void doDisconnect()
	{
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
    	return true;
    }
    
	public boolean isProxyConnected() 
	{
		return isServing();
	}
	
    /**
     * Handle failure if Solr goes down: the component is set disconnected and
     * not serving, which also makes isProxyConnected() return false.
     */
	public ServiceNotAvailableException handleFailure(Object implementor,
			Throwable throwable) {
        LOG.log(Level.WARNING, "SolrClient failure. Disconnecting.");

        // State changes before the logging, so searches that start after this point fail their
        // isServing check with ServiceNotAvailableException instead of reaching Solr.
        setDisconnectedAndNotServing();
		
		String msg = "Communication failure for "+ implementor + " status is now " + this + ".";
		LOG.log(Level.WARNING, msg, throwable);
		// The exception is returned rather than thrown, so each caller throws it in its own form;
		// the metadata search wraps it in SearchFailedException.
		ServiceNotAvailableException sa = new ServiceNotAvailableException(msg, throwable);
		return sa;
	}

	public ApplicationComponentControl getServiceControl() {
		return this;
	}
	
	public boolean isSolrAvailable() {
		try {
			// Uses the ping server with its short timeouts and zero retries. Any Throwable counts
			// as unavailable and is logged only at FINE.
			_solrServerPing.ping();
			return true;
		} catch (Throwable e) {
			
			LOG.log(Level.FINE, "Failed to ping Solr server.", e);
			return false;
		}
	}
	
	public List<QueryDecorator> getQueryDecorators()
    {
        // Returns the list held by the settings object, not a copy; a null settings reference
        // gives an immutable empty list.
        if (queryDecoratorsSettings == null) {
            return Collections.<QueryDecorator>emptyList();
        }

        return queryDecoratorsSettings.getQueryDecorators();
    }

    public QueryDecoratorSettings getQueryDecoratorSettings()
    {
        synchronized (getStateChangeMutex()) {
            return new QueryDecoratorSettings(queryDecoratorsSettings);
        }
    }
	

}
