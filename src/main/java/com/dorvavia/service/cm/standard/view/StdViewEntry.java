/*
 * Value type tying a RealContentId to a view time and to the name of whoever inserted it. It can
 * be read from a raw DataInput or through Java externalisation. Writing is delegated to
 * StdCMSObjectBroker.writeViewEntry while reading is done here field by field, so the two must
 * agree on the layout.
 */
package com.dorvavia.service.cm.standard.view;

import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.view.ViewEntry;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Write data to streams according to the specifications set out for
 * the RealViewInformation.
 */

public class StdViewEntry implements Externalizable, ViewEntry
{
    /** @serial */
    static final long serialVersionUID = -1;
    protected RealContentId realContentId;
    protected long viewTime;
    protected String insertedBy;    

    /** Needed by Externalizable. */    
    public StdViewEntry()
    {
    }


    public StdViewEntry(RealContentId realContentId,
                long viewTime,
                String insertedBy)
    {
        this.realContentId = realContentId;
        this.viewTime = viewTime;
        this.insertedBy = insertedBy;
    }

    /**
     * Builds the entry straight from a raw stream with the same layout that readExternal expects.
     */
    public StdViewEntry(DataInput di)
        throws IOException
    {
        readExternal(di);
    }

    public RealContentId getRealContentId()
    {
        return realContentId;
    }

    public long getViewTime()
    {
        return viewTime;
    }

    public String getInsertedBy()
    {
        return insertedBy;
    }

    /**
     * Depends only on realContentId, and throws NullPointerException when that is null, as it is
     * after the no-argument constructor.
     */
    public int hashCode()
    {
        return realContentId.hashCode();
    }

    public boolean equals(Object other)
    {
        if (other instanceof ViewEntry) {
            ViewEntry oView = (ViewEntry)other;

            // Equality is decided by hash codes alone, so for two StdViewEntry objects it rests on
            // their realContentId hashes, not on view time or inserter.
            return this.hashCode() == other.hashCode();
        }
        else {
            return false;
        }
    }

    public String toString()
    {
        return "ViewEntry(ID:" + realContentId + ", VIEWTIME:" + viewTime + ", insertedBy: " + insertedBy + ")";
    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        StdCMSObjectBroker.writeViewEntry(out, false, this);
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // ObjectInput extends DataInput, so the cast always succeeds and both paths share one
        // reader.
        readExternal((DataInput)in);
    }

    public void readExternal(DataInput in)
        throws IOException
    {
        // Stream order is a class version check, then the view time, the inserter name and finally
        // the content id.
        StdCMSObjectBroker.assertClassVersion(StdCMSObjectBroker.VIEWENTRY_CLASS_VERSION_ID,
                        in.readInt());
        viewTime = in.readLong();
        insertedBy = StdCMSObjectBroker.readUTF(in, true);
        realContentId = StdCMSObjectBroker.readRealContentId(in, false);
    }
}
