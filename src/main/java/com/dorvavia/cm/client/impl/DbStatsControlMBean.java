/*
 * JMX management interface implemented by DbStatsControl for refreshing statistics and tuning
 * them.
 */
package com.dorvavia.cm.client.impl;

public interface DbStatsControlMBean
{
    public boolean refresh();

    public int getMaximumQueryTime();

    public void setMaximumQueryTime(int seconds);

    public Object getLastUpdateTime();
}
