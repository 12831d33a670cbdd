/*
 * Carries one event's id, type, view, content id, version and timestamp as a value with no
 * setters. Instances are built from fields, copied from another EventInfo with a different view,
 * or read from a stream in a fixed field order after a class version int. Writing is delegated to
 * StdCMSObjectBroker, so reading and writing must agree on that order.
 */
package com.dorvavia.service.cm.standard.event;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is the default implementation of an EventInfo.
 */
public class StdEventInfo implements EventInfo, Externalizable {
	static final long serialVersionUID = -1L;

	protected EventId id;
	protected int eventType;
	protected int view;
	protected ContentId contentId;
	protected long version;
	protected long timestamp;
	
	public StdEventInfo(DataInput di) throws IOException {
		readExternal(di);
	}

	public StdEventInfo() {}

	/**
	 * The content id is rejected when null because equals calls getContentId() on the other object
	 * and dereferences the result.
	 */
	public StdEventInfo(EventId id, int eventType, int view, ContentId contentId, long version, long timestamp) {
		if (contentId == null) {
			throw new IllegalArgumentException("contentId may NOT be null");
		}

		this.id = id;
		this.eventType = eventType;
		this.view = view;
		this.contentId = contentId;
		this.version = version;
		this.timestamp = timestamp;
	}
	
	/**
	 * Copies every field of original except view, which is replaced, and goes through the null
	 * check above.
	 */
	public StdEventInfo(EventInfo original, int view) {
		this(original.getId(), original.getEventType(), view, original.getContentId(), original.getVersion(), original.getTimestamp());
	}

	public EventId getId() {
		return id;
	}

	public int getEventType() {
		return eventType;
	}

	public int getView() {
		return view;
	}

	public ContentId getContentId() {
		return contentId;
	}

	public long getVersion() {
		return version;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public String toString() {
	
		return "EventInfo [ID:" + id + ", EVENT_TYPE:" + eventType + ", VIEW:" + view + ", CONTENT_ID:" + contentId + ", TIMESTAMP:" + timestamp + ", VERSION:" + version + "]"; 
	}
	
	public int hashCode() {
		// Built from the id alone, which fits equals because equal objects must have equal ids; a
		// null id hashes to 0.
		return id != null ? id.hashCode() : 0;
	}
	
	public boolean equals(Object obj) {

		boolean equalClass = obj != null && obj instanceof EventInfo;
		
		if (!equalClass) {
			return false;
		}
		
		EventInfo other = (EventInfo) obj;
		
		// Compares hashes first, so objects with different ids usually fail before the field
		// checks.
		return 
			other.hashCode() == hashCode() &&
			ObjectUtil.equals(id, other.getId()) &&
			other.getEventType() == getEventType() &&
			other.getContentId().equals(getContentId()) && 
			other.getView() == getView() &&
			other.getVersion() == getVersion() &&
			other.getTimestamp() == getTimestamp();
	}

	/**
	 * ObjectInput extends DataInput, so Java serialization reuses the DataInput reader.
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {

		readExternal((DataInput)in);
	}

	public void readExternal(DataInput in) throws IOException {

		// Fields must be read in exactly this order, and any change here needs the same change
		// where StdCMSObjectBroker writes them.
		StdCMSObjectBroker.assertClassVersion(StdCMSObjectBroker.EVENTINFO_CLASS_VERSION_ID, in.readInt());
		
		id = StdCMSObjectBroker.readEventId(in, true);
		eventType = in.readInt();
		view = in.readInt();
		contentId = StdCMSObjectBroker.readContentId(in, false);
		version = in.readLong();
		timestamp = in.readLong();
	}

	public void writeExternal(ObjectOutput out) throws IOException {

		StdCMSObjectBroker.writeEventInfo(out, false, this);
	}
}
