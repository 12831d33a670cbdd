/*
 * Keeps the indexer's statistics: batch and event counters that callers update, a list of failed
 * content versions that stops growing past a cap, and reindex progress and up-to-date flags read
 * live from the event provider's batch fetchers. The estimated finish time extrapolates the
 * reindex rate measured since the fetcher's start time.
 */
package com.dorvavia.indexer;

import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.event.EventId;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SolrIndexerInfoBean implements SolrIndexInfo
{
    /**
     * The failed-content list stops growing once past this size, while failedContentCount keeps
     * counting.
     */
    private static final int MAX_FAILED_CONTENTS = 1000;

    private int processedEvents = 0;

    private int failedBatches = 0;

    private double processedEventsPerSecond = 0;

    private boolean lastBatchSuccessful = false;

    private int successfulBatches = 0;
    
    private int failedContentCount = 0;
    private List<String> failedContents = new ArrayList<String>(MAX_FAILED_CONTENTS);

    private final DefaultSolrEventInfoProvider contentToIndexProvider;

    public SolrIndexerInfoBean(DefaultSolrEventInfoProvider contentToIndexProvider)
    {
        this.contentToIndexProvider = contentToIndexProvider;
    }

    public int getProcessedEvents()
    {
        return processedEvents;
    }

    public void addProcessedEvents(int processedEvents,
            long nanoSecondsSpentIndexing)
    {
        // The rate reflects only this call; for example, 500 events in 2,000,000,000 ns give 250.0
        // per second. The total keeps accumulating.
        this.processedEventsPerSecond = (double) processedEvents
                / (double) nanoSecondsSpentIndexing * 1e9;
        this.processedEvents += processedEvents;
    }

    public int getFailedBatches()
    {
        return failedBatches;
    }

    public void addFailedBatches(int failedBatches)
    {
        this.failedBatches += failedBatches;
        // lastBatchSuccessful follows whichever of the two add methods was called most recently.
        this.lastBatchSuccessful = false;
    }

    public void addSuccessfulBatches(int successfulBatches)
    {
        this.successfulBatches += successfulBatches;
        this.lastBatchSuccessful = true;
    }

    public BigDecimal getProcessedEventsPerSecond()
    {
        // Rounded to two decimals with half-even rounding, so 2.125 becomes 2.12.
        return BigDecimal.valueOf(processedEventsPerSecond).setScale(2,
                RoundingMode.HALF_EVEN);
    }

    public boolean isLastBatchSuccessful()
    {
        return lastBatchSuccessful;
    }

    public int getSuccessfulBatches()
    {
        return successfulBatches;
    }

    /**
     * Leaves lastBatchSuccessful and the failed-content records as they are.
     */
    public void resetStatistics()
    {
        failedBatches = 0;
        processedEventsPerSecond = 0;
        processedEvents = 0;
        successfulBatches = 0;
    }

    public long getIndexerCurrentEventId()
    {
        EventId eventId = contentToIndexProvider.getLatestEventId();

        // When there is no latest event id, 0 is reported.
        return eventId != null ? eventId.getId() : 0;
    }

    public boolean isIndexerUpToDate()
    {
        return contentToIndexProvider.indexBatchFetcher.isUpToDate();
    }

    public long getReindexerCurrentEventId()
    {
        EventId eventId = contentToIndexProvider.reindexBatchFetcher.getCurrentEventId();

        return eventId != null ? eventId.getId() : 0;
    }

    public boolean isReindexerUpToDate()
    {
        return contentToIndexProvider.reindexBatchFetcher.isUpToDate();
    }

    public long getReindexerEventsLeftToProcess()
    {
        return contentToIndexProvider.reindexBatchFetcher
                .getEventsLeftToProcess();
    }

    public long getReindexerEventsProcessedSoFar()
    {
        // Processed events are the total minus those left; with 1000 in total and 300 left, 700
        // are reported.
        return contentToIndexProvider.reindexBatchFetcher.getTotalEventsToProcess()
                - contentToIndexProvider.reindexBatchFetcher.getEventsLeftToProcess();
    }

    public Object getReindexerEstimatedFinishTime()
    {
        long eventsLeftToProcess = getReindexerEventsLeftToProcess();

        // Returns the string "N/A" when nothing is left, nothing is done yet or no time has
        // passed, and otherwise a Date.
        if (eventsLeftToProcess <= 0)
        {
            return "N/A";
        }

        long eventsProcessed = getReindexerEventsProcessedSoFar();

        if (eventsProcessed <= 0)
        {
            return "N/A";
        }

        long startTime = contentToIndexProvider.reindexBatchFetcher
                .getStartTime();

        long currentTime = System.currentTimeMillis();

        double timeSpentProcessing = currentTime - startTime;

        if (timeSpentProcessing <= 0)
        {
            return "N/A";
        }

        // With 700 events done in 70,000 ms, each takes 100 ms, so 300 remaining events finish
        // 30,000 ms from now.
        double timePerEvent = timeSpentProcessing / eventsProcessed;

        return new Date((long) (currentTime + eventsLeftToProcess
                * timePerEvent));
    }

    public long getManuallyQueuedContentLeftToProcess()
    {
        return contentToIndexProvider.manuallyAddedFetcher
                .getContentIdsLeftToProcess();
    }

    public boolean isManualQueueUpToDate()
    {
        return contentToIndexProvider.manuallyAddedFetcher.isUpToDate();
    }
    
	public boolean isOfflineReindex() {
		return contentToIndexProvider.isOfflineReindex();
	}
	
	public void addFailedContent(RealContentId rcid) 
	{
		failedContentCount++;
		
		// Past the cap the last stored entry is replaced, so the earliest failures stay listed.
		if(failedContents.size() > MAX_FAILED_CONTENTS)
		{
			failedContents.remove(failedContents.size() - 1);
		}
		
		// Stored as major.minor of the content version.
		failedContents.add(String.format("%d.%d", 
				rcid.getMajor(), rcid.getMinor()));
	}
	
	public int getFailedContentsCount()
	{
		return failedContentCount;
	}
	
	public List<String> getFailedContents()
	{
		// Returns a copy, so callers cannot change the stored list.
		return new ArrayList<String>(failedContents);
	}
}
