/*
 * Exposes one Solr index instance to management as an MBean. Commands such as reindexing and
 * deleting go to the instance through its SolrIndex view, and statistics are read from the
 * SolrIndexInfo taken from the same instance in the constructor, so both always concern the same
 * index. Content ids arriving as strings are turned into ContentId objects with ContentIdFactory
 * before being handed on.
 */
package com.dorvavia.indexer.solr;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.indexer.SolrIndex;
import com.dorvavia.indexer.SolrIndexInfo;
import com.dorvavia.indexer.SolrIndexInstance;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.standard.event.StdEventId;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SolrIndexMbean implements SolrIndexSummaryMBeanInterface 
{    
    /**
     * Both fields are set from the one SolrIndexInstance passed to the constructor and are never
     * reassigned afterwards.
     */
    private SolrIndex solrIndex;
    private SolrIndexInfo solrIndexerInfo;

    public SolrIndexMbean(SolrIndexInstance indexInstance) 
    {
        this.solrIndex = indexInstance;
        this.solrIndexerInfo = indexInstance.getSolrIndexInfo();
    }
    
    public void reindex() 
    {
        solrIndex.reindex();
    }
    
    /**
     * Every id is converted before reindex(List) is called, so if a conversion throws, nothing
     * from this call reaches the index. Passing no ids hands an empty list to the index.
     */
    public void reindex(String...contentIds) 
    {
        List<ContentId> contents = new ArrayList<ContentId>();
        for (String cId :contentIds) {
            contents.add(ContentIdFactory.createContentId(cId));
        }
        solrIndex.reindex(contents);
    }
    
    /**
     * Splits on commas and trims each piece, so "a, b" becomes "a" and "b", then passes the pieces
     * to the varargs overload.
     */
    public void reindex(String contentIds) 
    {
        reindex(StringUtil.splitAndTrim(contentIds, ','));
    }
    
    public void offlineReindexUntil(String eventIdString)
    {
        // The string must parse as a long: "12345" becomes StdEventId(12345), while a non-numeric
        // value throws NumberFormatException before the index is called.
        EventId eventId = new StdEventId(Long.valueOf(eventIdString));
        solrIndex.offlineReindexUntil(eventId);        
    }
    
    public void deleteAll() throws Exception 
    {
        solrIndex.deleteAll();
    }
        
    public int getProcessedEvents() 
    {
        return solrIndexerInfo.getProcessedEvents();
    }
    
    public int getFailedBatches() 
    {
        return solrIndexerInfo.getFailedBatches();
    }

    public BigDecimal getProcessedEventsPerSecond() 
    {
        return solrIndexerInfo.getProcessedEventsPerSecond();
    }

    public boolean isLastBatchSuccessful()
    {
        return solrIndexerInfo.isLastBatchSuccessful();
    }    

    public int getSuccessfulBatches() 
    {
        return solrIndexerInfo.getSuccessfulBatches();
    }
    
    public void resetStatistics() 
    {
        solrIndexerInfo.resetStatistics();
    }
    
    public long getIndexerCurrentEventId() 
    {
        return solrIndexerInfo.getIndexerCurrentEventId();
    }

    public boolean isIndexerUpToDate()
    {
        return solrIndexerInfo.isIndexerUpToDate();
    }
        
    public Object getReindexerEstimatedFinishTime() 
    {
        return solrIndexerInfo.getReindexerEstimatedFinishTime();
    }

    public long getReindexerEventsProcessedSoFar() 
    {
        return solrIndexerInfo.getReindexerEventsProcessedSoFar();
    }

    public long getReindexerEventsLeftToProcess() 
    {
        return solrIndexerInfo.getReindexerEventsLeftToProcess();
    }

    public long getReindexerCurrentEventId() 
    {
        return solrIndexerInfo.getReindexerCurrentEventId();
    }

    public boolean isReindexerUpToDate()
    {
        return solrIndexerInfo.isReindexerUpToDate();
    }

    public long getManuallyQueuedContentLeftToProcess() {
        return solrIndexerInfo.getManuallyQueuedContentLeftToProcess();
    }
    
    public boolean isManualQueueUpToDate()
    {
        return solrIndexerInfo.isManualQueueUpToDate();
    }
    
    public void deleteByContentId(String contentId) throws Exception 
    {
        // delete takes a list, so the single converted id is wrapped in a one-element list.
        solrIndex.delete(Collections.singletonList(
                ContentIdFactory.createContentId(contentId)));
    }
    
    public boolean isOfflineReindex()
    {
        // Unlike the other status getters, this reads from the index itself rather than from the
        // SolrIndexInfo.
        return solrIndex.isOfflineReindexing();
    }

	public int getFailedContentsCount() {
		return solrIndexerInfo.getFailedContentsCount();
	}

	public List<String> getFailedContents() {
		return solrIndexerInfo.getFailedContents();
	}
}
