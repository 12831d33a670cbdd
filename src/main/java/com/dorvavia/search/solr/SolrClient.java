package com.dorvavia.search.solr;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.search.metadata.MetaDataSearchResult;
import com.dorvavia.search.metadata.MetaDataSearcher;
import com.dorvavia.search.metadata.SearchCriteria;
import com.dorvavia.search.metadata.SearchFailedException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.solr.client.solrj.SolrServer;

/**
 * Singleton service which can be used for searching a solr index. The client
 * also has the ability to transform the results into
 * {@link MetaDataSearchResult} which makes it compatible with the
 * {@link MetaDataSearcher} interface.
 * 
 * Note that this class provides access to what is essentially the implementation
 * class ({@link SolrClientImpl}) directly, to avoid having to duplicate every
 * method. This is to cut down on the amount of code the user has to write if
 * they want to write wrapper classes, but also because many wrapper classes
 * would essentially do nothing more than relay the methods to the
 * implementation anyway. Be careful with calling any methods which have
 * side-effects! You might mess up the state of this service.
 */
@PublicApi
public class SolrClient implements ApplicationComponent, MetaDataSearcher
{
    /**
     * Every call is delegated to this instance, and getServiceControl hands it out directly.
     */
    private final SolrClientImpl _impl;

	public static final String DEFAULT_MODULE_NAME = "search";
    public static final String DEFAULT_COMPONENT_NAME = "solrClient";
	/**
	 * The compound name works out to "search_solrClient", which init uses to look this component
	 * up in the application.
	 */
	public static final String DEFAULT_COMPOUND_NAME = DEFAULT_MODULE_NAME + "_" + DEFAULT_COMPONENT_NAME;

	public SolrClient(CmClient cmClient)
    {
    	this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME, cmClient);
    }
    
	public SolrClient(String moduleName, String componentName,
			CmClient cmClient) {
    	_impl = new SolrClientImpl(moduleName, componentName, cmClient);
    }

    /**
     * The base Url to the Solr server. Should look something like:
     * http://localhost:8080/solr
     */
    public void setSolrServerUrl(SolrServerUrl solrServerUrl)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        // Only allowed while the component is still new. The URL is stored as a copy.
        _impl.setSolrServerUrl(solrServerUrl);
    }

    public SolrServerUrl getSolrServerUrl()
    {
    	return _impl.getSolrServerUrl();
    }

    /* ---- Delegated methods ----- */
    
    /**
     * This can read the url from connection properties
     */
    public void readConnectionProperties(
            ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException,
            ConnectionPropertiesConfigurationException
    {
        _impl.readConnectionProperties(connectionProperties);
    }
    
    public SolrServer getSolrServer()
    {
        return _impl.getSolrServer();
    }

    /**
     * Searches the metadata index for solr.
     */
    public MetaDataSearchResult search(SearchCriteria searchCriteria)
            throws SearchFailedException
    {
    	return _impl.search(searchCriteria);
    }

    /**
     * Returns true only when the error looks like a connection problem and a ping to Solr also
     * fails. In that case the component is disconnected and stops serving. The exception built by
     * the failure handler is not passed on.
     */
    public boolean handleFailure(Throwable error) {
    	if (_impl.shouldDisconnectFromException(error)) {
    		_impl.handleFailure(this, error);
    		return true;
    	}
    	
    	return false;
    }

    /* ---- Utility methods ----- */

    public String toString()
    {
       // init uses this in its error message.
       return getCompoundName();
    }
    
    /* ---- Application component interface methods ----- */
    
    public boolean init(Application application) throws IllegalArgumentException,
            InitFailedException
    {
		if (application == null) {
			throw new IllegalArgumentException("Null application not allowed.");
		}

		// Identity check: the application must hold this exact instance under its compound name.
		// An equal object is not enough.
		if (application.getApplicationComponent(getCompoundName()) != this) {
			throw new IllegalArgumentException("Application does not contain "
					+ "this ApplicationComponent ('" + this + "').");
		}

		// The checks above run before any state change in the implementation.
		return _impl.init(application);
    }
    
    public boolean destroy()
    {
    	return _impl.destroy();
    }
    
    public String getComponentName()
    {
    	return _impl.getComponentName();
    }
    
    public String getCompoundName()
    {
    	return _impl.getCompoundName();
    }
    
    public String getModuleName()
    {
    	return _impl.getModuleName();
    }

	/**
	 * Exposes the implementation, so callers can change its lifecycle state directly.
	 */
	public ApplicationComponentControl getServiceControl() {
		return _impl;
	}
}
