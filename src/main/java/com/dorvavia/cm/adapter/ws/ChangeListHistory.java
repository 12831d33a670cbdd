/*
 * Records the state of change-list polling for a management view: the last since token, when it
 * was set, the last error with a repeat count, and the ten most recent content events. A
 * successful update clears the error count, and each failure increments it.
 */
package com.dorvavia.cm.adapter.ws;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ChangeListHistory implements ChangeListHistoryMBean {
	private String latestRecordedEventId;
	private long timeOfLastUpdate;
	private LinkedList<String> history = new LinkedList<String>();
	private String error;
	private int errorCount;

	public void setLatestRecordedEventId(String nextSince) {
		// A success resets the count, so getError reports "No errors" until the next failure.
		errorCount = 0;
		latestRecordedEventId = nextSince;
		timeOfLastUpdate = System.currentTimeMillis();
	}
	
	public void addError(Throwable e, String triedSince) {
		errorCount++;
		error = e.toString();
		// Keeps the since token that failed, so the view shows where polling is stuck.
		latestRecordedEventId = triedSince;
		timeOfLastUpdate = System.currentTimeMillis();
	}
	

	public void addHistory(VersionedContentId id, String type) {
		String event = type + " " + id.id + " version "+id.versionNumber;
		// Consecutive duplicate events are kept once; beyond ten entries the oldest are dropped.
		if (history.isEmpty() || !history.getLast().equals(event)) {
			history.addLast(event);
		}
		while (history.size() > 10) {
			history.removeFirst();
		}
		
	}

	@Override
	public String getLatestRecordedEventId() {
		return latestRecordedEventId;
	}

	@Override
	public String getTimeOfLastUpdate() {
		return new Date(timeOfLastUpdate).toString();
	}

	@Override
	public String getHistory() {
		// Iterates over a copy rather than the live list.
		List<String> r = new ArrayList<String>(history);
		StringBuilder sb = new StringBuilder();
		for (String s : r) {
			if (sb.length() != 0) {
				sb.append(", ");
			}
			sb.append(s);
		}
		return sb.toString();
	}

	@Override
	public String getError() {
		if (errorCount > 0) {
			// For example, "java.io.IOException repeated 3 times".
			return error + " repeated " + errorCount +" times"; 
		} else {
			return "No errors";
		}
	}

}
