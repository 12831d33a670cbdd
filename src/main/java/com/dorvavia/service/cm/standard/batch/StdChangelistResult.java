/*
 * Holds a list of event infos together with a previous and a next event id. The list constructor
 * requires at least one event, while the stream constructor fills an empty ArrayList through
 * readExternal. Reading expects a version int, the previous id, the next id, a count and then that
 * many event infos.
 */
package com.dorvavia.service.cm.standard.batch;

import com.dorvavia.common.collections.ListWrapper;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the {@link ChangelistResult} interface as a list of
 * {@link EventInfo} instances.
 */
public class StdChangelistResult extends ListWrapper<EventInfo> implements ChangelistResult, Externalizable
{
    static final long serialVersionUID = -1L;

    private EventId _previousEventId;
    private EventId _nextEventId;

    /**
     * Deserialization constructor.
     */
    public StdChangelistResult()
    {
        // The fresh ArrayList gives readExternal a backing list it can add to.
        super(new ArrayList<EventInfo>());
    }

    public StdChangelistResult(List<EventInfo> list, EventId previousEventId, EventId nextEventId)
    {
        super(list);
        // An empty list raises IllegalArgumentException, and hashCode depends on this because it
        // reads element 0.
        assertListIsNotEmpty();

        this._previousEventId = previousEventId;
        this._nextEventId = nextEventId;
    }

    /**
     * Constructor to read this instance from DataInput.
     */
    public StdChangelistResult(DataInput di)
        throws IOException
    {
        // this() must run first so that the backing list exists before readExternal adds events to
        // it.
        this();
        readExternal(di);
    }

    private void assertListIsNotEmpty()
    {
        if(this.size() < 1)
        {
            throw new IllegalArgumentException("EventInfo list may not be empty.");
        }
    }

    /**
     * Returns the previous eventId.
     */
    public EventId getPreviousEventId()
    {
        return this._previousEventId;
    }

    /**
     * Returns the next EventId.
     */
    public EventId getNextEventId()
    {
        return this._nextEventId;
    }

    /**
     * Implementation of {@link Externalizable#readExternal(ObjectInput)}.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        readExternal((DataInput) in);
    }

    /**
     * Read method shared between readExternal implementation and deserialization constructor. 
     */
    private void readExternal(DataInput di)
        throws IOException
    {
        StdCMSObjectBroker.assertClassVersion(StdCMSObjectBroker.CHANGELIST_RESULT_CLASS_VERSION_ID, di.readInt());

        this._previousEventId = StdCMSObjectBroker.readEventId(di, true);
        this._nextEventId = StdCMSObjectBroker.readEventId(di, true);

        // Events follow the two ids, and a count of 0 adds nothing.
        int nTransferObjects = di.readInt();

        for (int e = 0; e < nTransferObjects; e++)
            add(StdCMSObjectBroker.readEventInfo(di, false));
    }

    /**
     * Implementation of {@link Externalizable#writeExternal(ObjectOutput)}.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        StdCMSObjectBroker.writeChangelistResult(out, false, this);
    }

    /**
     * For example, three events whose first one hashes to 10 give 13.
     */
    public int hashCode()
    {
        // Combines the hash of the first event info with the list size.
        return (get(0)).hashCode() + size();
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if(!(obj instanceof ChangelistResult))
            return false;

        final ChangelistResult other = (ChangelistResult)obj;

        // The next and previous ids are compared null-safely before the elements, and the element
        // comparison is left to the inherited equals.
        if(_nextEventId == null)
        {
            if(other.getNextEventId() != null)
                return false;
        }
        else if(!_nextEventId.equals(other.getNextEventId()))
        {
            return false;
        }

        if(_previousEventId == null)
        {
            if(other.getPreviousEventId() != null)
                return false;
        }
        else if(!_previousEventId.equals(other.getPreviousEventId()))
        {
            return false;
        }

        if(!super.equals(obj))
            return false;

        return true;
    }

}
