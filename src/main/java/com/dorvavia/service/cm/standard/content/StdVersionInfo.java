/*
 * Records one committed version of a piece of content: its id, version number, commit time,
 * committer and the id of the previous version. Records are filled by constructors or setters and
 * compared on all five fields. Writing goes through StdCMSObjectBroker, while the reader here
 * checks the class version and reads the fields in stream order.
 */
package com.dorvavia.service.cm.standard.content;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.VersionInfo;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;
import com.dorvavia.service.cm.standard.StdCopyUtil;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StdVersionInfo implements VersionInfo, Externalizable
{
    static final long serialVersionUID = -1L;

    /** Why don't we keep the version on the ref?
     */
    protected RealContentId _realContentId;
    protected int _version;
    protected long _committedTime;
    protected String _committedBy;
    protected RealContentId _previousVersion;

    public StdVersionInfo() { }

    /**
     * Starts a record with version 0, commit time 0, and a null committer and previous version.
     */
    public StdVersionInfo(RealContentId realContentId)
    {
        this(realContentId, 0, 0, null, null);
    }

    public StdVersionInfo(
        RealContentId realContentId, int version,
        long committedTime, String committedBy,
        RealContentId previousVersion)
    {
        _realContentId = realContentId;
        _version = version;
        _committedTime = committedTime;
        _committedBy = committedBy;
        _previousVersion = previousVersion;
    }

    public StdVersionInfo(DataInput di) throws IOException
    {
        readExternal(di);
    }

    // copy constructor
    public StdVersionInfo(VersionInfo versionInfo)
    {
        // Both content ids pass through StdCopyUtil.copyContentId, while the committer string and
        // the numbers are taken over directly.
        this (StdCopyUtil.copyContentId(versionInfo.getRealContentId()),
              versionInfo.getVersion(), versionInfo.getCommittedTime(),
              versionInfo.getCommittedBy(),
              StdCopyUtil.copyContentId(versionInfo.getPreviousVersion()));
    }

    /**
     * Setters let a record be completed after construction. The content id has no setter, so it is
     * fixed once built or read.
     */
    public void setVersion(int version)
    {
        _version = version;
    }


    public void setCommittedTime(long time)
    {
        _committedTime = time;
    }

    public void setCommittedBy(String committedBy)
    {
        _committedBy = committedBy;
    }

    public void setPreviousVersion(RealContentId previousVersion)
    {
        _previousVersion = previousVersion;
    }

    public RealContentId getRealContentId()
    {
        return _realContentId;
    }

    public int getVersion()
    {
        return _version;
    }

    public long getCommittedTime()
    {
        return _committedTime;
    }

    public String getCommittedBy()
    {
        return _committedBy;
    }

    public RealContentId getPreviousVersion()
    {
        return _previousVersion;
    }

    @Override
    public int hashCode() {
        // The hash comes from the content id only, so _realContentId must be set before hashing or
        // comparing. The default constructor leaves it null until readExternal runs.
        return _realContentId.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof VersionInfo) {
            VersionInfo oVInfo = (VersionInfo)other;
            // The hash and primitive checks run first. The committer and previous version go
            // through ObjectUtil.equals because the single-id constructor leaves both null.
            return (hashCode() == oVInfo.hashCode()
                && _version == oVInfo.getVersion()
                && _committedTime == oVInfo.getCommittedTime()
                && _realContentId.equals(oVInfo.getRealContentId())
    				&& ObjectUtil.equals(_committedBy, oVInfo.getCommittedBy())
    				&& ObjectUtil.equals(_previousVersion, oVInfo.getPreviousVersion()));
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "VersionInfo(ID:" + _realContentId +
                ", VERSION:" + _version +
                ", COMMITTED_TIME:" + _committedTime +
                ", COMMITTED_BY:" + ObjectUtil.toString(_committedBy) +
                ", PREVIOUSVERSION:" + ObjectUtil.toString(_previousVersion) +
                ")";
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        StdCMSObjectBroker.writeVersionInfo(out, false, this);
    }

    public void readExternal(ObjectInput in) throws IOException
    {
        readExternal((DataInput)in);
    }
    
    /**
     * The read order must mirror the broker's writer exactly: version, commit time, committer,
     * previous version, then content id. Reordering any read shifts every field after it.
     */
    public void readExternal(DataInput in) throws IOException
    {
        StdCMSObjectBroker.assertClassVersion(
            StdCMSObjectBroker.VERSIONINFO_CLASS_VERSION_ID, in.readInt());
    
        _version = in.readInt();
        _committedTime = in.readLong();
        _committedBy = StdCMSObjectBroker.readUTF(in, true);
        _previousVersion = StdCMSObjectBroker.readRealContentId(in, true);
    
        // the content id comes last in the stream
        _realContentId = StdCMSObjectBroker.readRealContentId(in, false);
    }

}
