/*
 * Management view for reading and setting the HTTP connection pool limit.
 */
package com.dorvavia.cm.adapter.ws;

public interface ConnectionManagerStatusMBean {
	public int getMaxConnections();
	public void setMaxConnections(int max);
	public int getConnectionsInPool();
}
