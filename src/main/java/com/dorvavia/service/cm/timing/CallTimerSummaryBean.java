package com.dorvavia.service.cm.timing;

/**
 * Read-only view exposed as a managed bean. The proxies measure times in milliseconds.
 */
public interface CallTimerSummaryBean
{
    /** number of calls */
    public int getCallCount();

    /** the accumulated call time */
    public long getTotalTime();

    /** the average call time for all timed calls (or 0 if no timed calls have been made) */
    public long getAverageTime();
}
