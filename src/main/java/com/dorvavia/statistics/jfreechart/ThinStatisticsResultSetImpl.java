/*
 * Collects statistics results in the order they are added and exposes them by index, together with
 * the selected interval, the results' resolution and an opaque key. The single-selection
 * constructor uses that selection as both the start and the end of the interval.
 */
package com.dorvavia.statistics.jfreechart;

import com.dorvavia.statistics.time.TimeInterval;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;

/**
 * Default implementation of ThinStatisticsResultSet.
 */
@PublicApi
public class ThinStatisticsResultSetImpl
    implements ThinStatisticsResultSet
{
    /**
     * The list is filled only through add, so every element is a ThinStatisticsResult and the cast
     * in getResult holds.
     */
    ArrayList list;
    TimeInterval interval;
    TimeResolution resultResolution;
    Object key;
    
    public ThinStatisticsResultSetImpl(TimeSelection selection, TimeResolution resultResolution, Object key)
    {
        this(selection, selection, resultResolution, key);
    }
    
    public ThinStatisticsResultSetImpl(TimeSelection fromSelection, TimeSelection toSelection, 
            TimeResolution resultResolution, Object key)
    {
        interval = new TimeInterval(fromSelection, toSelection);
        list = new ArrayList();
        this.resultResolution = resultResolution;
        this.key = key;
    }
    
    public void add(ThinStatisticsResult result)
    {
        list.add(result);        
    }
    
    public TimeInterval getSelection()
    {
        return interval;
    }
    
    public TimeResolution getResultResolution()
    {        
        return resultResolution;
    }
    
    public Object getKey()
    {
        return key;
    }
    
    public int getResultCount()
    {
        return list.size();
    }
    
    /**
     * Indexes follow add order; an index outside 0 to getResultCount() minus 1 throws
     * IndexOutOfBoundsException.
     */
    public ThinStatisticsResult getResult(int i)
    {
        return (ThinStatisticsResult) list.get(i);
    }
    
    /**
     * The key is not part of this text.
     */
    public String toString()
    {
        return "[StatisticsResultSetImpl: " + 
            "selection=" + interval + ", " +
            "results=" + list + ", " +
            "resolution=" + resultResolution + "]";
    }
}
