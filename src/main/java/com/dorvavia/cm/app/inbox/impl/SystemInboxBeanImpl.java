/*
 * Adapts a SystemInbox to SystemInboxBean by delegating each getter and converting units.
 */
package com.dorvavia.cm.app.inbox.impl;

import java.util.Date;

public class SystemInboxBeanImpl implements SystemInboxBean {
	private final SystemInbox systemInbox;

	public SystemInboxBeanImpl(SystemInbox systemInbox) {
		this.systemInbox = systemInbox;
	}

	public long getNumberOfInboxUpdates() {
		return systemInbox.getNumberOfUpdates();
	}

	public int getNumberOfItems() {
		return systemInbox.getNumberOfItems();
	}

	public int getNumberOfQueuedItems() {
		return systemInbox.getNumberOfQueuedItems();
	}

	public long getNumberOfQueueOverflows() {
		return systemInbox.getNumberOfQueueOverflows();
	}

	public Date getLastUpdated() {
		// The inbox stores epoch milliseconds, so the initial value 0 before any update becomes
		// the 1970 epoch date.
		return new Date(systemInbox.getLastUpdate());
	}

	public long getNumberOfQueries() {
		return systemInbox.getNumberOfQueries();
	}
	
	/**
	 * Floating-point division: with no queries both counts are 0 and the result is NaN rather than
	 * an exception.
	 */
	public double getAverageContentsCheckedPerQuery() {
		return (double) systemInbox.getTotalContentsChecked() / (double) systemInbox.getNumberOfQueries();
	}

	public double getSecondsSpentUpdating() {
		// Microseconds to seconds, so 2,500,000 becomes 2.5.
		return (double) systemInbox.getTotalMicrosecondsForUpdates() / 1000000d;
	}

	
	public double getSecondsSpentQuerying() {
		return (double) systemInbox.getTotalMicrosecondsForQueries() / 1000000d;
	}
}
