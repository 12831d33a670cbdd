/*
 * Adds post-filtered searching on top of the inherited Solr search client. Each filteredSearch
 * call returns a new SearchResultImpl built from the inherited _impl, the query, the page size and
 * the filters, and the one-argument constructor supplies the default module and component names.
 */
package com.dorvavia.search.solr;

import com.dorvavia.cm.client.CmClient;
import com.dorvavia.search.solr.impl.SearchResultImpl;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * An extension of the SearchClient.
 * 
 * @see SearchClient
 *
 */
@PublicApi
public class PostFilteredSolrSearchClient extends SolrSearchClient implements
		PostFilteredSearchClient {
	public static final String DEFAULT_MODULE_NAME = "search";
	public static final String DEFAULT_COMPONENT_NAME = "solrClientInternal";
	/**
	 * Joins module and component with an underscore, giving "search_solrClientInternal".
	 */
	public static final String DEFAULT_COMPOUND_NAME = DEFAULT_MODULE_NAME + "_" + DEFAULT_COMPONENT_NAME;

	public PostFilteredSolrSearchClient(CmClient cmClient) {
		this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME, cmClient);
	}

	public PostFilteredSolrSearchClient(String moduleName, String componentName,
			CmClient cmClient) {
		super(moduleName, componentName, cmClient);
	}

	public SearchResult filteredSearch(SolrQuery query, int pageSize,
			PostFilter... postFilters) {
		return new SearchResultImpl(_impl, query, pageSize, postFilters);
	}
}
