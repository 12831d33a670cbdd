/*
 * Standard MBean interface whose getter and setter pair forms the LogMetrics attribute.
 */
package com.dorvavia.service.cm.basic.content;

public interface ContentServiceCachingMetricsMBean {
	void setLogMetrics(boolean log);
	boolean isLogMetrics();
}
