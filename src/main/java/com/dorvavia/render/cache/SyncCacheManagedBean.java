package com.dorvavia.render.cache;

/**
 * A manged bean interface for getting statistics of a synchronaized cache.
 */
public interface SyncCacheManagedBean {
    /**
     * Set if the statistics shall be enabled or disabled.
     * If disabled, statistics getters will return zero.
     */
    public void setStatisticsEnabled(boolean statisticsEnabled);

    /**
     * Returns true if statistics is enabled.
     */
    public boolean isStatisticsEnabled();

    /**
     * Counts get() calls that returned a cached value without waiting.
     */
    public long getHits();

    /**
     * Misses are finished renders, both successful and failed.
     */
    public long getMisses();

    /**
     * Returns percentage of total cache access getting a hit.
     */
    public int getHitPercentage();

    public long getWaits();

    /**
     * Times are totals in milliseconds across all events.
     */
    public long getWaitTime();
    
    public long getWaitAverageTime();

    public long getTimeouts();

    public long getTimeoutTime();
    
    public long getTimeoutAverageTime();
    
    public long getRenderSuccess();
                 
    public long getRenderSuccessTotalTime();
    
    public long getRenderSuccessAverageTime();
    
    /**
     * Returns percentage of incoming renders that succedeed (out of total cache miss events).
     */
    public int getRenderSuccessPercentage();

    public long getRenderFails();
    
    public long getRenderFailTotalTime();

    public long getRenderFailAverageTime();
    
    /**
     * Returns percentage of incoming renders that failed (out of total cache miss events).
     */
    public int getRenderFailPercentage();
}
