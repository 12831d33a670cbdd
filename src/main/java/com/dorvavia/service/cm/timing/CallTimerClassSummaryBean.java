package com.dorvavia.service.cm.timing;

/**
 ** Class which can compute the summary for a whole class. Note that compare
 ** is the next LEVEL, thus cache compare hit ratio will be the lower cache.
 */
public interface CallTimerClassSummaryBean
{
    public int getCallCount();
    public long getTotalTime();
    public long getAverageTime();
}
