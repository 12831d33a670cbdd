/*
 * Gives access to an indexer's SolrIndexInfo statistics and status.
 */
package com.dorvavia.indexer;

public interface SolrIndexerInfoProvider
{
    SolrIndexInfo getSolrIndexerInfo();
}
