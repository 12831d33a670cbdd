/*
 * Declares only three derived getters of SearchServiceStatistics as its management interface.
 */
package com.dorvavia.cm.search.index.impl;

/**
 * MBean interface for SearchServiceStatistics.
 */
public interface SearchServiceStatisticsMBean {
    public int getSuccessfulQueryPercentage(); 
    public long getAverageSuccessfulSearchTime();
    public long getSlowestRequestSearchTime();
}
