/*
 * Exposes the Commons HttpClient connection manager's pool size and current pooled connection
 * count for management, and lets the pool limit be changed at runtime.
 */
package com.dorvavia.cm.adapter.ws;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public class ConnectionManagerStatus implements ConnectionManagerStatusMBean {
	MultiThreadedHttpConnectionManager _connectionManager;

	public ConnectionManagerStatus(MultiThreadedHttpConnectionManager connectionManager) {
		_connectionManager = connectionManager;
	}
	
	@Override
	public int getMaxConnections() {
		return _connectionManager.getParams().getDefaultMaxConnectionsPerHost();
	}

	@Override
	public void setMaxConnections(int max) {
		_connectionManager.getParams().setDefaultMaxConnectionsPerHost(max);
		// Sets the per-host and total limits to the same value; the getter reports only the
		// per-host limit.
		_connectionManager.getParams().setMaxTotalConnections(max);
	}

	@Override
	public int getConnectionsInPool() {
		return _connectionManager.getConnectionsInPool();
	}

}
