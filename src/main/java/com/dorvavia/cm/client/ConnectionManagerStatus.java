/*
 * Management bean that reports on and adjusts an HTTP client connection pool. Pool statistics are
 * read fresh on each call, and the maximum is changed on the live pool.
 */
package com.dorvavia.cm.client;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.conn.PoolingClientConnectionManager;

public class ConnectionManagerStatus implements ConnectionManagerStatusMBean
{
    PoolingClientConnectionManager _connectionManager;

    public ConnectionManagerStatus(
            PoolingClientConnectionManager connectionManager)
    {
        this._connectionManager = connectionManager;
    }

    @Override
    public int getMaxConnections()
    {
        return _connectionManager.getDefaultMaxPerRoute();
    }

    @Override
    public void setMaxConnections(int max)
    {
        // Both limits get the same value, so 20 allows 20 connections per route and 20 overall;
        // the getter reports only the per-route limit.
        _connectionManager.setDefaultMaxPerRoute(max);
        _connectionManager.setMaxTotal(max);
    }

    @Override
    public int getTotalPoolStatsAvailable() {
        return _connectionManager.getTotalStats().getAvailable();
    }
    
    @Override
    public int getTotalPoolStatsLeased() {
        return _connectionManager.getTotalStats().getLeased();
    }
    
    @Override
    public int getTotalPoolStatsMax() {
        return _connectionManager.getTotalStats().getMax();
    }
    
    @Override
    public int getTotalPoolStatsPending() {
        return _connectionManager.getTotalStats().getPending();
    }
    
    @Override
    public List<String> getSchemeRegistry() {
        List<String> result = new ArrayList<String>();

        for (String key : _connectionManager.getSchemeRegistry().getSchemeNames()) {
            // Each entry reads "name : scheme", using the scheme's string form.
            result.add(key + " : " + _connectionManager.getSchemeRegistry().get(key));
        }

        return result;
    }

    
}
