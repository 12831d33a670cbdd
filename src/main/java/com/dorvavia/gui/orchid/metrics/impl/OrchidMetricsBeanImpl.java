/*
 * Holds a single logMetrics flag that is set at construction and can be replaced through the
 * setter, with no synchronization.
 */
package com.dorvavia.gui.orchid.metrics.impl;

/**
 * Bean to configure Orchid metrics logging.
 */
public class OrchidMetricsBeanImpl implements OrchidMetricsBean {
	private boolean logMetrics;

	public OrchidMetricsBeanImpl(boolean logMetrics) {
		this.logMetrics = logMetrics;
	}

    public boolean getLogMetrics() {
		return logMetrics;
	}

	public void setLogMetrics(boolean logMetrics) {
		this.logMetrics = logMetrics;
	}

}
