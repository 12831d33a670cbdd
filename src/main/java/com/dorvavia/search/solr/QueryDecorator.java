package com.dorvavia.search.solr;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * Used to modify queries before they are passed to Solr for execution.
 * Implementations will be called before the query hits the SolrClient internal
 * caching mechanism so the query should produce a stable string representation
 * so that the same query the second time can be mapped to the same cache entry
 * as the first time.
 *
 */
@PublicApi
public interface QueryDecorator
{
    /**
     * Can modify the query before it hits Solr.
     *
     * @return The modified query. Remember, it must produce the same toString()
     *         for identical queries!
     */
    SolrQuery decorate(SolrQuery query);
}
