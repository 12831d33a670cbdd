/*
 * Identifies one committed state of a content item: a plain major/minor id paired with a long
 * commit id. Ordering, equality and hashing all take the commit id into account. Writing goes
 * through StdCMSObjectBroker and reading through readExternal, so both sides must agree on the
 * field order.
 */
package com.dorvavia.service.cm.standard;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StdRealContentId
    implements RealContentId,
               Externalizable
{
    static final long serialVersionUID = -1L;

    private StdContentId _contentId;
    private long _commitId;
    /**
     * Lazily computed hash, where 0 means not yet computed. It is volatile so that other threads
     * see a stored value, and a race between threads only repeats the same calculation.
     */
    private volatile int _hashCode;

    /**
     * Deserialization constructor.
     */
    public StdRealContentId()
    {
    }

    /**
     * Constructor to read this instance from DataInput.
     */
    public StdRealContentId(DataInput di) throws IOException
    {
        readExternal(di);
    }

    /**
     * Constructor creating a real content id in memory from a content id.
     */
    public StdRealContentId(ContentId id, long commitId)
        throws IllegalArgumentException
    {
        this(id.getMajor(), id.getMinor(), commitId);

    }

    /**
     * Constructor creating a real content id in memory from integers.
     */
    public StdRealContentId(int major, int minor, long commitId)
        throws IllegalArgumentException
    {
        _contentId = new StdContentId(major, minor);
        _commitId = commitId;
    }

    /**
     * Constructor creating a real content id in memory from an existing
     * real content id.
     */
    public StdRealContentId(RealContentId id)
        throws IllegalArgumentException
    {
        // Builds from the other id's plain part and its commit id, so the new instance holds its
        // own StdContentId.
        this(id.getContentId(), id.getCommitId());
    }

    /*
        METHODS FROM INTERFACE CONTENTID
    **/

    public String getContentIdString()
    {
        return _contentId.getContentIdString() + "." + _commitId;
    }

    public int getMajor()
    {
        return _contentId.getMajor();
    }

    public int getMinor()
    {
        return _contentId.getMinor();
    }

    /*
        METHODS FROM INTERFACE REALCONTENTID
    **/

    public long getCommitId()
    {
        return _commitId;
    }

    public ContentId getContentId()
    {
        return _contentId;
    }

    public int compareTo(ContentId contentId)
    {
        // Against a plain id the commit id plays no part, and the result is whatever the plain
        // part's comparison gives.
        if (contentId instanceof RealContentId)
            return compareTo((RealContentId)contentId);
        else
            return _contentId.compareTo(contentId);
    }

    public int compareTo(RealContentId contentId)
    {
        int result = _contentId.compareTo(contentId);

        // Commit ids are compared rather than subtracted, because the difference of two longs may
        // not fit in an int. For example, equal plain parts with commit ids 5 and 9 give -1.
        return
            result != 0 ?
            result :
            (_commitId != contentId.getCommitId() ?
             (_commitId < contentId.getCommitId() ? -1 : 1) :
             0);
    }

    /*
        OVERRIDES OF IDENTITY METHODS.
    **/

    public int hashCode()
    {
        if (_hashCode == 0)
        {
            int result = 4711;

            result =  37 * result + _contentId.hashCode();
            // Folds the long commit id into an int by XORing its high and low halves; for example,
            // 0x100000002 becomes 3.
            result =  37 * result + (int)((_commitId >> 32) ^ _commitId);

            _hashCode = result;
        }

        return _hashCode;
    }

    public boolean equals(Object other)
    {
        if (other instanceof RealContentId)
        {
            RealContentId ocid = (RealContentId)other;

            // Accepts any RealContentId implementation. Hash codes are compared first, so most
            // unequal ids are rejected before the field checks.
            return
                (ocid.hashCode() == hashCode() &&
                 ocid.getMajor() == _contentId.getMajor() &&
                 ocid.getMinor() == _contentId.getMinor() &&
                 ocid.getCommitId() == _commitId);
        }
        else
            return false;
    }

    public String toString()
    {
        return "RealContentId(" + getContentIdString() + ")";
    }

    /*
        METHODS FROM EXTERNALIZABLE
    **/

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        StdCMSObjectBroker.writeRealContentId(out, false, this);
    }

    public void readExternal(ObjectInput in) throws IOException
    {
        readExternal((DataInput) in);
    }

    /**
     * Method for reading the state of this instance from DataInput.
     */
    protected void readExternal(DataInput in) throws IOException
    {
        // Reads a class version int first, then major, minor and commit id in that order, and the
        // broker's writer must produce the same layout.
        StdCMSObjectBroker.assertClassVersion(
                StdCMSObjectBroker.REALCONTENTID_CLASS_VERSION_ID,
                in.readInt());

        _contentId = new StdContentId(in.readInt(), in.readInt());
        _commitId = in.readLong();
    }
}
