/*
 * Value type holding an integer id and a name for a view, with Java externalisation plus a
 * constructor that reads from any DataInput. Writing goes through StdCMSObjectBroker.writeViewInfo
 * while reading happens here, so the field order in readExternal must match that writer.
 */
package com.dorvavia.service.cm.standard.view;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.service.cm.api.view.ViewInfo;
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


public class StdViewInfo implements ViewInfo,
                Externalizable
{
    /** @serial */
    static final long serialVersionUID = -1;

    protected int _id;
    protected String _name;

    /** Needed by Externalizable. */
    public StdViewInfo()
    {
    }

    public StdViewInfo(DataInput di)
        throws IOException
    {
        readExternal(di);
    }

    public StdViewInfo(int id, String name)
    {
        _id = id;
        _name = name;
    }

    public int getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }
    
    /**
     * The id alone serves as the hash, so views with equal ids share a bucket even when their
     * names differ.
     */
    public int hashCode()
    {
        return _id;
    }

    public boolean equals(Object other)
    {
        if (other instanceof ViewInfo) {
            ViewInfo oViewInfo = (ViewInfo)other;
            
            // For another StdViewInfo the hash test repeats the id test. Names are then compared
            // with StringUtil.equals.
            return (this.hashCode() == other.hashCode() &&
		    _id == oViewInfo.getId() &&
                    StringUtil.equals(_name, oViewInfo.getName()));
        }
        else {
            return false;
        }
    }

    public String toString()
    {
        return "ViewInfo(ID:" + _id + ", NAME:" + ObjectUtil.toString(_name) + ")";
    }


    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        StdCMSObjectBroker.writeViewInfo(out, false, this);
    }

    public void readExternal(ObjectInput in)
        throws IOException
    {
        // The cast always holds because ObjectInput extends DataInput.
        readExternal((DataInput)in);
    }

    public void readExternal(DataInput in)
        throws IOException
    {
        StdCMSObjectBroker.assertClassVersion(StdCMSObjectBroker.VIEWINFO_CLASS_VERSION_ID, 
                        in.readInt());
				
        _id = in.readInt();
        // DataInput.readUTF reads a length-prefixed modified UTF-8 string, so the name read back
        // is never null.
        _name = in.readUTF();
    }
}
