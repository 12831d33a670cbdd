/*
 * Declares read-only inbox statistics: item and queue counts, overflows, last update time, query
 * count, average contents checked, and seconds spent updating and querying.
 */
package com.dorvavia.cm.app.inbox.impl;

import java.util.Date;

public interface SystemInboxBean {
	public long getNumberOfInboxUpdates();

	public int getNumberOfItems();
	public int getNumberOfQueuedItems();

	public long getNumberOfQueueOverflows();

	public Date getLastUpdated();

	public double getSecondsSpentUpdating();

	public long getNumberOfQueries();

	public double getAverageContentsCheckedPerQuery();

	public double getSecondsSpentQuerying();
}
