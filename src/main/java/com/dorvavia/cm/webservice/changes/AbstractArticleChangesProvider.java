/*
 * Caches two high-water marks for change requests: the latest available time and the highest event
 * id. Each one is read lazily from a subclass hook on its first read and afterwards only ever
 * raised by the update methods. Each value has its own lock object, so work on one never blocks
 * the other.
 */
package com.dorvavia.cm.webservice.changes;

import java.io.IOException;

public abstract class AbstractArticleChangesProvider implements ArticleChangesProvider {

	/** Mutex for _highestAvailableTime */
	private Object[] _highestAvailableTimeMutex = new Object[0];

	/** Holds the highest available time for getChanges requests */
	private long _highestAvailableTime = -1;
	
	private Object[] _highestEventIdMutex = new Object[0];
	
	private long _highestEventId = -1;

	public long getHighestApprovedTime() throws IOException {
		synchronized (_highestAvailableTimeMutex) {
			// -1 means "not yet known". If the hook itself returns -1, the hook runs again on the
			// next read.
			if (-1 == _highestAvailableTime) {
				_highestAvailableTime = getInitialHighestAvailableTime();
			}
			return _highestAvailableTime;
		}
	}

	abstract long getInitialHighestAvailableTime() throws IOException;

	void updateHighestApprovedTime(long highestAvailableTimeCandidate) {
		synchronized (_highestAvailableTimeMutex) {
			// Only raises the mark. With a stored value of 1000, a candidate of 900 leaves 1000 in
			// place.
			if (_highestAvailableTime < highestAvailableTimeCandidate) {
				_highestAvailableTime = highestAvailableTimeCandidate;
			}
		}
	}
	
	public long getHighestEventId() throws IOException {
		synchronized (_highestEventIdMutex) {
			if (-1 == _highestEventId) {
				_highestEventId = getInitialHighestEventId();
			}
			return _highestEventId;
		}
	}

	abstract long getInitialHighestEventId() throws IOException;

	void updateHighestEventId(long highestEventIdCandidate) {
		synchronized (_highestEventIdMutex) {
			if (_highestEventId < highestEventIdCandidate) {
				_highestEventId = highestEventIdCandidate;
			}
		}
	}
	
}
