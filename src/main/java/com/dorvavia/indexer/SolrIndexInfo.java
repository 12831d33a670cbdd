/*
 * Read-only view of indexer status, plus one reset: batch and event counters with a processing
 * rate, the position and up-to-date state of the incremental indexer, the reindexer and the manual
 * queue, an estimated reindex finish time, and the contents that failed to index.
 */
package com.dorvavia.indexer;

import java.math.BigDecimal;
import java.util.List;

/**
 * An interface specifying useful statistics and status information about an
 * index.
 */
public interface SolrIndexInfo
{
    public int getProcessedEvents();

    public int getFailedBatches();

    public BigDecimal getProcessedEventsPerSecond();

    public boolean isLastBatchSuccessful();

    public int getSuccessfulBatches();

    public void resetStatistics();

    public long getIndexerCurrentEventId();

    public boolean isIndexerUpToDate();

    boolean isOfflineReindex();

    public Object getReindexerEstimatedFinishTime();

    long getReindexerEventsProcessedSoFar();

    long getReindexerEventsLeftToProcess();

    long getReindexerCurrentEventId();

    boolean isReindexerUpToDate();

    long getManuallyQueuedContentLeftToProcess();

    boolean isManualQueueUpToDate();
    
    public int getFailedContentsCount();

    public List<String> getFailedContents();
}
