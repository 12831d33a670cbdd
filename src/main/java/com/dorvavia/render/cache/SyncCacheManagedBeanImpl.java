/*
 * Exposes a SyncCache's summary counters as hit, miss, wait, timeout and render figures, plus
 * derived averages and percentages. Each getter reads one slot of the cache's nine-slot
 * total-statistics array through an index constant below. Turning statistics on or off goes to the
 * cache's summary switch, and turning them off drops the counters held so far. Misses are not
 * counted directly but taken as successful plus failed renders.
 */
package com.dorvavia.render.cache;

/**
 * A simple manged bean for SyncCache. Contains general statistics for total cache events.
 */
public class SyncCacheManagedBeanImpl implements SyncCacheManagedBean {

    private SyncCache _syncCache;

    public SyncCacheManagedBeanImpl(SyncCache syncCache) {
        _syncCache = syncCache;
    }

    public void setStatisticsEnabled(boolean statisticsEnabled) {
        _syncCache.setHasSummaryStatistics(statisticsEnabled);
    }

    public boolean isStatisticsEnabled() {
        return _syncCache.hasSummaryStatistics();
    }

    public long getHits() {
        return getTotalStatistics(KEY_NOF_HITS);
    }

    /**
     * Each render that ends through put or informError is one miss; a rendering thread that never
     * calls either is not counted.
     */
    public long getMisses() {
        return getRenderSuccess() + getRenderFails();
    }

    public int getHitPercentage() {
        // Truncates rather than rounds: 30 hits and 10 misses give 0.75, so 75, while 2 hits and 1
        // miss give 66. With no events it returns 0.
        return (int) (quotient(getHits(), getHits() + getMisses()) * 100.0);
    }

    public long getWaits() {
        return getTotalStatistics(KEY_NOF_WAIT);
    }

    public long getWaitTime() {
        return getTotalStatistics(KEY_SUM_WAIT_TIME);
    }

    public long getWaitAverageTime() {
        return (long) quotient(getWaitTime(), getWaits());
    }

    public long getTimeouts() {
        return getTotalStatistics(KEY_NOF_TIMEOUT);
    }

    public long getTimeoutTime() {
        return getTotalStatistics(KEY_SUM_TIMEOUT_TIME);
    }

    public long getTimeoutAverageTime() {
        return (long) quotient(getTimeoutTime(), getTimeouts());
    }

    public long getRenderSuccess() {
        return getTotalStatistics(KEY_NOF_RENDER_SUCCESS);
    }

    public long getRenderSuccessTotalTime() {
        return getTotalStatistics(KEY_TOTAL_TIME_RENDER_SUCCESS);
    }

    public long getRenderSuccessAverageTime() {
        return (long) quotient(getRenderSuccessTotalTime(), getRenderSuccess());
    }

    public int getRenderSuccessPercentage() {
        return (int) (quotient(getRenderSuccess(), getRenderSuccess() + getRenderFails()) * 100.0);
    }

    public long getRenderFails() {
        return getTotalStatistics(KEY_NOF_RENDER_FAILS);
    }

    public long getRenderFailTotalTime() {
        return getTotalStatistics(KEY_TOTAL_TIME_RENDER_FAILS);
    }

    public long getRenderFailAverageTime() {
        return (long) quotient(getRenderFailTotalTime(), getRenderFails());
    }

    public int getRenderFailPercentage() {
        return (int) (quotient(getRenderFails(), getRenderSuccess() + getRenderFails()) * 100.0);
    }

    /**
     * Returns 0 while summary statistics are off, so every getter reads zero then.
     */
    private long getTotalStatistics(int key) {
        long result = 0;
        if (isStatisticsEnabled()) {
            result = _syncCache.getTotalStatistics()[key].longValue();
        }
        return result;
    }

    /**
     * A zero denominator yields 0.0, which keeps averages and percentages at 0 before any event is
     * logged.
     */
    private double quotient(long numerator, long denominator) {
        double quotient = 0.0;
        if (denominator != 0) {
            quotient = (double)numerator / (double)denominator;
        }
        return quotient;
    }

    /**
     * These indices must match the slot order SyncCache writes and getStatisticsHeaders lists.
     */
    private static final int KEY_NOF_HITS = 0;
    private static final int KEY_NOF_WAIT = 1;
    private static final int KEY_SUM_WAIT_TIME = 2;
    private static final int KEY_NOF_TIMEOUT = 3;
    private static final int KEY_SUM_TIMEOUT_TIME = 4;
    private static final int KEY_NOF_RENDER_SUCCESS = 5;
    private static final int KEY_TOTAL_TIME_RENDER_SUCCESS = 6;
    private static final int KEY_NOF_RENDER_FAILS = 7;
    private static final int KEY_TOTAL_TIME_RENDER_FAILS = 8;
}
