/*
 * A public search component that hands all configuration, lifecycle and searching to the one
 * SolrClientImpl created in its constructor. The setters for server URL, index name, client
 * settings and query decorator settings pass straight through to that delegate. init checks that
 * the application holds this very instance under its compound name before letting the delegate
 * initialise. search wraps the delegate in a SearchResultImpl, so no query is sent until a page is
 * asked for.
 */
package com.dorvavia.search.solr;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.search.solr.impl.SearchResultImpl;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;

/**
 * A client that can be used to search a solr server using a plain {@link SolrQuery}. See
 * http://lucene.apache.org/solr/ for more details on how to query a solr server.
 */
@PublicApi
public class SolrSearchClient implements ApplicationComponent, SearchClient {
    /**
     * The single delegate that holds every setting and connection; it is final, so each client
     * stays bound to one implementation for its whole life.
     */
    final SolrClientImpl _impl;

    /** Default value used for module name. */
    public static final String DEFAULT_MODULE_NAME = "search";

    /** Default value used for component name. */
    public static final String DEFAULT_COMPONENT_NAME = "solrClientPublic";

    /** Default value used for compound name. */
    public static final String DEFAULT_COMPOUND_NAME = "search_solrClientPublic";

    /**
     * Registers under the "search" module and "solrClientPublic" component names.
     */
    public SolrSearchClient(CmClient cmClient) {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME, cmClient);
    }

    public SolrSearchClient(String moduleName, String componentName, CmClient cmClient) {
        _impl = new SolrClientImpl(moduleName, componentName, cmClient);
    }

    public void setSolrServerUrl(SolrServerUrl solrServerUrl) throws IllegalApplicationStateException, IllegalArgumentException {
        _impl.setSolrServerUrl(solrServerUrl);
    }

    public SolrServerUrl getSolrServerUrl() {
        return _impl.getSolrServerUrl();
    }

    public void setIndexName(SolrIndexName indexName) throws IllegalApplicationStateException, IllegalArgumentException {
        _impl.setIndexName(indexName);
    }

    public SolrIndexName getIndexName() {
        return _impl.getIndexName();
    }

    public SolrSearchClientSettings getSolrSearchClientSettings() {
        return _impl.getSolrSearchClientSettings();
    }

    public void setSolrSearchClientSettings(SolrSearchClientSettings solrSearchClientSettings) throws IllegalApplicationStateException, IllegalArgumentException {
        _impl.setSolrSearchClientSettings(solrSearchClientSettings);
    }

    public void setQueryDecoratorSettings(QueryDecoratorSettings queryDecoratorSettings) throws IllegalApplicationStateException, IllegalArgumentException {
        _impl.setQueryDecoratorSettings(queryDecoratorSettings);
    }

    public QueryDecoratorSettings getQueryDecoratorSettings() {
        return _impl.getQueryDecoratorSettings();
    }

    @Override
    public void readConnectionProperties(ConnectionProperties connectionProperties) throws IllegalApplicationStateException, ConnectionPropertiesConfigurationException {
        _impl.readConnectionProperties(connectionProperties);
    }

    /**
     * Returns true only when the delegate judges the error to be one that should disconnect; it
     * then passes this wrapper, not the delegate, to the delegate's failure handling. Any other
     * error returns false with no side effect.
     */
    public boolean handleFailure(Throwable error) {
        if (_impl.shouldDisconnectFromException(error)) {
            _impl.handleFailure(this, error);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // The compound name is what appears in the error message of init.
        return getCompoundName();
    }

    @Override
    public boolean init(Application application) throws IllegalArgumentException, InitFailedException {
        if (application == null)
            throw new IllegalArgumentException("Null application not allowed.");
        // Uses != on purpose, so an equal but different instance registered under the same
        // compound name is still rejected.
        if (application.getApplicationComponent(getCompoundName()) != this)
            throw new IllegalArgumentException("Application does not contain this ApplicationComponent ('" + this + "').");
        return _impl.init(application);
    }

    @Override
    public boolean destroy() {
        return _impl.destroy();
    }

    @Override
    public String getComponentName() {
        return _impl.getComponentName();
    }

    @Override
    public String getCompoundName() {
        return _impl.getCompoundName();
    }

    @Override
    public String getModuleName() {
        return _impl.getModuleName();
    }

    @Override
    public ApplicationComponentControl getServiceControl() {
        // The delegate itself serves as the control object, so calls through it act on the same
        // state as this client.
        return _impl;
    }

    @Override
    public SearchResult search(SolrQuery query, int pageSize) {
        return new SearchResultImpl(_impl, query, pageSize);
    }

    public SolrServer getSolrServer() {
      return _impl.getSolrServer();
    }
}
