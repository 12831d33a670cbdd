/*
 * Holds an integer id and a name. It compares by both against any MajorInfo, and it is written
 * through StdCMSObjectBroker while its own reader checks the class version and reads the fields
 * back.
 */
package com.dorvavia.service.cm.standard.content;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StdMajorInfo implements MajorInfo,Externalizable
{
    static final long serialVersionUID = -1L;

    protected int _id;
    protected String _name;

    public StdMajorInfo()
    {
    }

    public StdMajorInfo(DataInput in) throws IOException
    {
        readExternal(in);
    }

    public StdMajorInfo(int id, String name)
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

    @Override
    public int hashCode() {
        // The hash is the id alone, so two infos with the same id but different names share a hash
        // yet still differ under equals.
        return _id;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof MajorInfo) {
            MajorInfo oMajorInfo = (MajorInfo)other;
            return (hashCode() == other.hashCode()
                    && _id == oMajorInfo.getId()
    				&& StringUtil.equals(_name, oMajorInfo.getName()));
        } else {
            return false;
        }
    }
    
    @Override
    public String toString() {
        return "MajorInfo(ID:" + _id +
            ", NAME:" + ObjectUtil.toString(_name) +
            ")";
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        StdCMSObjectBroker.writeMajorInfo(out, false, this);
    }
    
    public void readExternal(ObjectInput in) throws IOException
    {
        readExternal((DataInput)in);
    }

    /**
     * The layout read is a class version int, then the id int, then the name in modified UTF-8.
     * DataInput.readUTF returns a String rather than null, so _name is non-null after a read.
     */
    public void readExternal(DataInput in) throws IOException
    {
        StdCMSObjectBroker.assertClassVersion(
            StdCMSObjectBroker.MAJORINFO_CLASS_VERSION_ID, in.readInt());

        _id = in.readInt();        
        _name = in.readUTF();
    }

}
