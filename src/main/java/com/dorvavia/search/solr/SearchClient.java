package com.dorvavia.search.solr;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * Component that is used to search a Solr index. Can wrap and implement Solr
 * specific handling and provide means of
 * manipulating searches before they are sent to solr and manipulating 
 * search results.
 */
@PublicApi
public interface SearchClient
{
    /**
     * @param query
     *            The Solr query. Will use SolrQuery.getStart() and pageSize to
     *            determine how many rows to retrieve (pagination).
     *            
     * @param pageSize
     *            The number of hits to get from Solr for each go retrieving hits.
     * 
     * @return A search result from which the search result for the requested 
     *            row-range can be retrieved.
     */
    SearchResult search(SolrQuery query, int pageSize);
}
