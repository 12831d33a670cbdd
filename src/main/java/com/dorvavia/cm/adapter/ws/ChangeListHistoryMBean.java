/*
 * Management view of change-list polling state, each value given as a string.
 */
package com.dorvavia.cm.adapter.ws;

public interface ChangeListHistoryMBean {

	public String getLatestRecordedEventId();
	public String getTimeOfLastUpdate();
	public String getHistory();
	public String getError();
}
