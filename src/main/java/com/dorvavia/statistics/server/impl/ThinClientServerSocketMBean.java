package com.dorvavia.statistics.server.impl;

/**
 * An MBean interface for the {@link ThinClientServerSocket} class.
 */
public interface ThinClientServerSocketMBean {
	/** Starts socket listening. */
	public void start();
	/** Stops socket listening. */
	public void stop();
	/** Returns true if the socket is listening. */
	public boolean isRunning();
}
