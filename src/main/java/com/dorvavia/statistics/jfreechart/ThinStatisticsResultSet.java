package com.dorvavia.statistics.jfreechart;

import com.dorvavia.statistics.time.TimeInterval;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A result set from a selection of timed statistics. Serves as source of data for chart components.
 * One result set may fit several such components at once.
 */
@PublicApi
public interface ThinStatisticsResultSet
{
    /**
     * createTimedChart reads the start (and end, if any) of this interval for the time axis.
     */
    public TimeInterval getSelection();
    
    /** The raw resolution that the items in the result set have. */
    public TimeResolution getResultResolution();
    
    /** The result set key depending on what has been selected. */
    public Object getKey();
    
    /**
     * Results are indexed 0 to getResultCount() - 1. Entries may be null; addData skips them.
     */
    public int getResultCount();
    
    public ThinStatisticsResult getResult(int i);
}
