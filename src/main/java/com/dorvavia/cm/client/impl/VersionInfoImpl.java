package com.dorvavia.cm.client.impl;

import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.user.server.UserId;

import java.io.Serializable;
import java.util.Date;

/**
 * This class provides an implementation of the VersionInfo interface
 */

public class VersionInfoImpl implements VersionInfo, Serializable
{
    /**
     * The fixed id keeps older serialized forms readable only while field changes stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** The version of the current version of the content */
    private final int version;

    /** The branch on which the current version of the content was created */
    private final int createdOnBranch;

    /** The version of the previous version of the branch  */
    private final int previousVersion;

    /** Time when the content was committed, -1 if not committed */
    private final long committed;

    /** The userId of the principal that created this version */
    private final UserId createdBy;

    /** The userId of the principal who committed this version */
    private final UserId committedBy;

    /**
     * No argument is checked, so createdBy and committedBy may be null.
     */
    public VersionInfoImpl(
        int version,
        int createdOnBranch,
        int previousVersion,
        long committed,
        UserId createdBy,
        UserId committedBy)
    {
        this.version = version;
        this.createdOnBranch = createdOnBranch;
        this.previousVersion = previousVersion;
        this.committed = committed;
        this.createdBy = createdBy;
        this.committedBy = committedBy;

    }

    /**
     * @return the version of the current content version.
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * @return the branch on which the content was created
     */

    public int getCreatedOnBranch()
    {
        return createdOnBranch;
    }

    /**
     * @return the version from where the current version of the content was
     * created.
     */

    public int getPreviousVersion()
    {
        return previousVersion;
    }

    /**
     * @return the time/date when the version was committed.
     */

    public long getCommitted()
    {
        return committed;
    }

    /**
     * @return true if the content version has been committed - this will be
     * false for a working version.
     */

    public boolean isCommitted()
    {
        // Only -1 means uncommitted; 0 or any other value counts as committed.
        return committed != -1;
    }

    /**
     * Retrieves the userId for the person creating this version.
     */

    public UserId getCreatedBy()
    {
        return createdBy;
    }

    /**
     * Retrieves the userId for the person committing this version.
     */

    public UserId getCommittedBy()
    {
        return committedBy;
    }

    public Date getVersionCreationDate()
    {
        // The version number is read as seconds since the epoch. Negative versions have no date.
        if (version < 0)
        {
            return null;
        }
        else
        {
            // The long literal makes the multiply 64-bit. For example, version 3,000,000 gives
            // 3,000,000,000 ms, which is past the int range.
            return new Date(version * 1000L);
        }
    }

    public Date getVersionCommitDate()
    {
        // Uses the same -1 sentinel as isCommitted. Any other value is taken as milliseconds.
        if (committed == -1)
        {
            return null;
        }
        else
        {
            return new Date(committed);
        }
    }

    public String toString()
    {
        return "VersionInfo(" + "VERSION:" + version + ", " + "CREATED_BY:"
               + ObjectUtil.toString(createdBy) + ", " + "COMMITTED:"
               + TimeUtil.toString(committed) + ", " + "COMMITTED_BY:"
               + ObjectUtil.toString(committedBy) + ", " + "PREVIOUSVERSION:"
               + VersionedContentId.versionString(previousVersion) + ")";
    }
}
