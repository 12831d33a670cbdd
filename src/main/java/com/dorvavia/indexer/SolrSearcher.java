/*
 * Contract for running a SolrJ query and returning the outcome as a SolrSearchResultImpl.
 */
package com.dorvavia.indexer;

import com.dorvavia.search.metadata.SolrSearchResultImpl;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;

public interface SolrSearcher
{
    public SolrSearchResultImpl search(SolrQuery query)
            throws SolrServerException;
}
