/*
 * Holds an event as one long id that compares equal to any EventId with the same number. It is
 * read back from a stream as a class version int followed by the long, while writing is handed to
 * StdCMSObjectBroker.
 */
package com.dorvavia.service.cm.standard.event;

import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StdEventId implements EventId, Externalizable {
	static final long serialVersionUID = -1L;

	private long _id;

	public StdEventId() {		
	}

	public StdEventId(DataInput di) throws IOException {

		readExternal(di);
	}

	public StdEventId(long id) {
		_id = id;
	}

	public EventId alignToBucket(int bucketSize) {
		// Integer division truncates toward zero, so id 1234 with bucket 100 gives 1200 and id -5
		// gives 0; a bucket size of 0 throws ArithmeticException.
		long alignedId = (_id / bucketSize) * bucketSize;

		return alignedId == _id ? this : new StdEventId(alignedId);
	}
	
	private void readExternal(DataInput di) throws IOException {

		// The class version int comes first in the stream and must be checked before the id is
		// read.
		StdCMSObjectBroker.assertClassVersion(StdCMSObjectBroker.EVENTID_CLASS_VERSION_ID, di.readInt());
		
		_id = di.readLong();
	}

	public long getId() {
		return _id;
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {

		readExternal((DataInput)in);
	}

	public void writeExternal(ObjectOutput out) throws IOException {

		StdCMSObjectBroker.writeEventId(out, false, this);
	}
	
	public String toString() {
	
		return "EventId [ID:" + _id + "]";
	}
	
	public int hashCode() {
		
		// Keeps only the low 32 bits, so ids that differ only above them share a hash.
		return (int) _id;
	}
	
	public boolean equals(Object obj) {
		
		if (this == obj) {
			return true;
		}
		
		if (!(obj instanceof EventId)) {
			return false;
		}
		
		EventId other = (EventId) obj;
		
		return _id == other.getId(); 
	}
}
