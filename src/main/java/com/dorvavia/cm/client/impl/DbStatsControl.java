/*
 * JMX control front for DbStats that passes refresh and query-time calls straight through. It
 * presents a last-update time of zero as "N/A" instead of a date, since zero means no update has
 * run.
 */
package com.dorvavia.cm.client.impl;

import java.util.Date;

/**
 * This MBean can be used to control the <code>DbStats</code>.
 * 
 * @see DbStats
 */
public class DbStatsControl implements DbStatsControlMBean
{
    private DbStats dbStats = null;

    public DbStatsControl(DbStats dbStats)
    {
        this.dbStats = dbStats;
    }

    public boolean refresh()
    {
        return dbStats.refresh();
    }
    
    public int getMaximumQueryTime()
    {
        return dbStats.getMaximumQueryTime();
    }

    public void setMaximumQueryTime(int seconds)
    {
        dbStats.setMaximumQueryTime(seconds);
    }

    public Object getLastUpdateTime()
    {
        long lastUpdated = dbStats.getLastUpdateTime();

        // Any positive stamp becomes a Date; zero, the value before any update, is shown as "N/A".
        if (lastUpdated > 0L) {
            return new Date(lastUpdated);
        } else {
            return "N/A";
        }
    }
}
