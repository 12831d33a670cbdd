package com.dorvavia.statistics.jfreechart;

import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * One item in a ThinStatisticsResultSet. Typically a time bin for a particular time.
 * I.e., the result can contain either a ThinTimeBin that can extract its own data
 * for the chart to which it is added, or a time bin group (hash lookup table) in case
 * several data points for a single timestamp are needed on a chart (e.g., for a pie chart).
 */
@PublicApi
public interface ThinStatisticsResult
{
    /**
     * Start of the period this result covers.
     */
    public TimeSelection getTimeSelection();
    
    /**
     * Null for results built from a time bin group.
     */
    public ThinTimeBin getTimeBin();
    
    /**
     * Null for results built from a single time bin.
     */
    public ThinTimeBinGroup getTimeBinGroup();
}
