/*
 * JMX management bean that exposes one attribute, LogMetrics, by reading and writing the
 * metrics-logging flag of the wrapped ContentServiceCaching; it keeps no state of its own.
 */
package com.dorvavia.service.cm.basic.content;

public class ContentServiceCachingMetrics implements ContentServiceCachingMetricsMBean {
	private ContentServiceCaching contentServiceCaching;

	public ContentServiceCachingMetrics(ContentServiceCaching contentServiceCaching) {
		this.contentServiceCaching = contentServiceCaching;
	}

	public void setLogMetrics(boolean log) {
		contentServiceCaching.setLogMetrics(log);
	}

	public boolean isLogMetrics() {
		return contentServiceCaching.isLogMetrics();
	}
}
