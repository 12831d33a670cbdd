/*
 * Sends SolrJ queries to one Solr server and picks GET or POST by comparing the length of the
 * query's string form with a configured cut-off; the constructor logs which mode is active.
 */
package com.dorvavia.indexer;

import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Logger;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;

public class SolrSearcherRaw
{
    private final SolrServer solrServer;
    /**
     * A negative value disables POST, so every query goes by GET; zero or more turns the length
     * check on.
     */
    private int postCutOff;

    private static final Logger LOG = LogUtil.getLog();

    public SolrSearcherRaw(SolrServer solrServer, int postCutOff)
    {
        this.solrServer = solrServer;
        this.postCutOff = postCutOff;

        if (postCutOff >= 0)
        {
            LOG.config("Solr queries longer than postCutOff (" + postCutOff
                    + ") will use HTTP POST.");
        }
        else
        {
            LOG.warning("POST cut-off functionality is disabled. "
                    + "Solr queries will always use HTTP GET!");
        }
    }

    public QueryResponse search(SolrQuery query) throws SolrServerException
    {
        if (query == null)
            throw new IllegalArgumentException("Query can not be null");

        SolrRequest.METHOD method = SolrRequest.METHOD.GET;

        // With postCutOff 2000, a query whose toString is 2500 characters long goes by POST, while
        // one of exactly 2000 characters still goes by GET.
        if (postCutOff >= 0 && (query.toString().length() > postCutOff))
        {
            LOG.warning("Query length (" + query.toString().length() + ") " +
                            "exceeds POST cut-off value (" + postCutOff + ")" +
                            ", using POST.");
            
            method = SolrRequest.METHOD.POST;
        }

        return this.solrServer.query(query, method);
    }
}
