/*
 * Holds one statistics result: an interval plus either a single time bin or a group of bins looked
 * up by key, depending on which constructor was used. Constructors that take a single selection
 * store it as both ends of the interval, and getTimeSelection reports only the start.
 */
package com.dorvavia.statistics.jfreechart;

import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeInterval;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Default implementation of the interface ThinStatisticsResult.
 */
@PublicApi
public class ThinStatisticsResultImpl
    implements ThinStatisticsResult
{
    protected TimeInterval interval;
    /**
     * The constructors set at most one of timeBin and timeBinGroup; the other stays null.
     */
    protected ThinTimeBin timeBin;
    protected ThinTimeBinGroup timeBinGroup;
    
    public ThinStatisticsResultImpl(TimeSelection timeSelection, ThinTimeBinGroup timeBinGroup)
    {
        this(timeSelection, timeSelection, timeBinGroup);
    }
    
    public ThinStatisticsResultImpl(TimeSelection from, TimeSelection to, ThinTimeBinGroup timeBinGroup)
    {
        interval = new TimeInterval(from, to);
        this.timeBinGroup = timeBinGroup;
    }
    
    public ThinStatisticsResultImpl(TimeSelection timeSelection, ThinTimeBin timeBin)
    {
        // Chaining with a null group and then storing the bin leaves this result with a bin and no
        // group.
        this(timeSelection, timeSelection, null);
        this.timeBin = timeBin;
    }
    
    public TimeSelection getTimeSelection()
    {
        return interval.getFrom();    // TODO: this class is not prepared for "to" (end) times
    }
    
    public ThinTimeBin getTimeBin()
    {        
        return timeBin;
    }
    
    public ThinTimeBinGroup getTimeBinGroup()
    {        
        return timeBinGroup;
    }
    
    public String toString()
    {
        return "[StatisticsResultImpl: " +
            "selection=" + interval.getFrom() + ", " +
            "timebin=" + timeBin + ", " +
            "timebingroup=" + timeBinGroup + "]";
    }
}
