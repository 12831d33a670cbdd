package com.dorvavia.gui.orchid.metrics.impl;

/**
 * Bean to configure Orchid metrics logging.
 */
public interface OrchidMetricsBean {

	/**
	 * Turns Orchid metrics logging on or off.
	 */
	void setLogMetrics(boolean logMetrics);

	boolean getLogMetrics();

}
