/*
 * Management view of a connection pool: read or set the connection limit, list registered schemes,
 * read pooled-connection totals.
 */
package com.dorvavia.cm.client;

import java.util.List;

public interface ConnectionManagerStatusMBean
{
    public int getMaxConnections();

    public void setMaxConnections(int count);

    public List<String> getSchemeRegistry();

    public int getTotalPoolStatsAvailable();

    public int getTotalPoolStatsLeased();

    public int getTotalPoolStatsMax();

    public int getTotalPoolStatsPending();

}
