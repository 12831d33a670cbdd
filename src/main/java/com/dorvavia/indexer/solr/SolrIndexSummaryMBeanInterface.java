package com.dorvavia.indexer.solr;

import com.dorvavia.indexer.SolrIndexInfo;

/**
 * Management interface registered per index. Extending SolrIndexInfo exposes all its statistics
 * getters next to these operations.
 */
public interface SolrIndexSummaryMBeanInterface extends SolrIndexInfo
{
    /**
     * Reindexes all content.
     */
    public void reindex();
    
    /**
     * Reindexes contents given by contentIds.
     * 
     * @param contentIds One or more content ids.
     */
    public void reindex(String...contentIds);
    
    /**
     * Reindexes contents given by contentIds.
     * 
     * @param contentIds One or more content ids separated by comma.
     */
    public void reindex(String contentIds);
    
    /**
     * The event id is given as decimal text and must parse as a long.
     */
    public void offlineReindexUntil(String eventIdString);

    public void deleteAll() throws Exception;
    
    public void deleteByContentId(String contentId) throws Exception;
}
