/*
 * Describes a changelist request: the handled bucket sizes plus the first requested and the latest
 * event ids. Instances are built either with a required first event id or from a stream through
 * readExternal, and StdCMSObjectBroker writes them. Equality compares all three values, while the
 * hash uses only the two event ids.
 */
package com.dorvavia.service.cm.standard.batch;

import com.dorvavia.service.cm.api.batch.ChangelistMetadata;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Implementation of the {@link ChangelistMetadata} interface.
 */
public class StdChangelistMetadata implements ChangelistMetadata, Externalizable
{
    static final long serialVersionUID = -1L;
    
    /**
     * Stored and returned as the very array passed in, so later changes the caller makes to it
     * show in this instance.
     */
    private int[] _handledBucketSizes;
    private EventId _firstEventId;
    private EventId _latestEventId;

    /**
     * Constructor to read this instance from DataInput.
     */
    public StdChangelistMetadata(DataInput di)
        throws IOException
    {
        readExternal(di);
    }
    
    /**
     * Deserialization constructor.
     */
    public StdChangelistMetadata()
    {
    }

    /**
     * @param handledBucketSizes sizes of event handler lists
     * @param firstEventId the first event id requested
     * @param latestEventId the latest event id
     */
    public StdChangelistMetadata(
            int[] handledBucketSizes,
            EventId firstEventId,
            EventId latestEventId)
    {
        // A null first event id raises IllegalArgumentException, but the latest id may be null.
        assertFirstEventIdNotNull(firstEventId);
        this._handledBucketSizes = handledBucketSizes;
        this._firstEventId = firstEventId;
        this._latestEventId = latestEventId;
    }

    private void assertFirstEventIdNotNull(EventId firstEventId)
    {
        if(firstEventId == null)
        {
            throw new IllegalArgumentException("firstEventId may not be null.");
        }
    }

    public int[] getHandledBucketSizes()
    {
        return _handledBucketSizes;
    }

    public EventId getFirstEventId()
    {
        return _firstEventId;
    }

    public EventId getLatestEventId()
    {
        return _latestEventId;
    }

    /**
     * Method for reading the state of this instance from DataInput.
     */
    private void readExternal(DataInput di) throws IOException
    {
        StdCMSObjectBroker.assertClassVersion(StdCMSObjectBroker.CHANGELISTMETADATA_CLASS_VERSION_ID, di
                .readInt());
        // The array length comes first as an int, followed by that many ints. A length of 0 yields
        // an empty array, and a negative length makes the allocation throw
        // NegativeArraySizeException.
        _handledBucketSizes = new int[di.readInt()];

        for (int i = 0; i < _handledBucketSizes.length; i++)
            _handledBucketSizes[i] = di.readInt();

        // The two event ids are read in this order, each with its own flag to readEventId, and the
        // writer must use the same order.
        _firstEventId = StdCMSObjectBroker.readEventId(di, false);
        _latestEventId = StdCMSObjectBroker.readEventId(di, true);
    }

    /**
     * Implementation of {@link Externalizable#readExternal(ObjectInput)}.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        readExternal((DataInput) in);
    }

    /**
     * Implementation of {@link Externalizable#writeExternal(ObjectOutput)}.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        StdCMSObjectBroker.writeChangelistMetadata(out, false, this);
    }

    public String toString()
    {
        return "StdChangelistMetadata [HANDLED_BUCKET_SIZES:" + Arrays.toString(_handledBucketSizes) +
               ", FIRSTEVENTID:" + _firstEventId +
               ", LATESTEVENTID:" + _latestEventId +
               "]";
    }

    /**
     * Stays consistent with equals, which also compares both event ids; a null latest id
     * contributes 0.
     */
    public int hashCode()
    {
        // handledBucketSizes is not part of the hash
        return _firstEventId.hashCode() + (_latestEventId != null ? _latestEventId.hashCode() : 0);
    }

    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }

        if(obj == null || !(obj instanceof ChangelistMetadata))
        {
            return false;
        }

        final ChangelistMetadata other = (ChangelistMetadata)obj;

        // Arrays.equals compares element by element and treats two null arrays as equal.
        if(!(Arrays.equals(_handledBucketSizes, other.getHandledBucketSizes()))) return false;

        // Both event ids are compared null-safely, so instances with a null id in the same
        // position can still be equal.
        if(_firstEventId == null)
        {
            if(other.getFirstEventId() != null) return false;
        }
        else if(!_firstEventId.equals(other.getFirstEventId())) return false;

        if(_latestEventId == null)
        {
            if(other.getLatestEventId() != null) return false;
        }
        else if(!_latestEventId.equals(other.getLatestEventId())) return false;

        return true;
    }
}
