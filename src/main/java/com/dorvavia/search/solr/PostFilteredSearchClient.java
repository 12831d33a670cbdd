package com.dorvavia.search.solr;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * An extension of the SearchClient.
 * 
 * @see SearchClient
 *
 */
@PublicApi
public interface PostFilteredSearchClient {
	/**
     * Same as {@link SearchClient#search(SolrQuery, int)} but also takes a list
     * of post filters to apply.
     * 
     * @see PostFilter
     */
    SearchResult filteredSearch(SolrQuery query, int pageSize,
			PostFilter ... postFilters);
}
