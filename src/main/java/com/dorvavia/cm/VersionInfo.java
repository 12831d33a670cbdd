package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;

import java.io.Serializable;
import java.util.Date;

/**
 * A version holds a piece of information about the content at a point in time. See {@link ContentMeta} for more
 * information about how a version handles information.
 */
@PublicApi
public interface VersionInfo extends Serializable {

    /**
     * Negative sentinel for time fields. As milliseconds it would fall just before 1970, so code
     * that compares or formats timestamps must test for it first. Treating it as a real time would
     * give a date in the past and would sort before every genuine timestamp.
     */
    public static final long TIME_NEVER = -1;

    /** Returns the number of this version */
    public int getVersion();

    /**
     * Returns the branch that this version was created on.
     */
    public int getCreatedOnBranch();

    /**
     * Returns the major ID of the version that this version was created as a
     * duplicate of or zero if it was not created as a duplicate. For example,
     * if version 3.1 is created as a duplicate of version 2.4 then 3.1 will
     * return 2.
     */
    public int getPreviousVersion();

    /**
     * Returns the timestamp of when this version was committed.
     */
    public long getCommitted();

    /**
     * Returns true if this version has been committed.
     */
    public boolean isCommitted();

    /** Returns the user ID of the user that created the version */
    public UserId getCreatedBy();

    /**
     * @return The user id of the user that committed this version, if
     *         isCommitted returns true.
     */
    public UserId getCommittedBy();

    /** Return the timestamp as a Date of when this version was created */
    public Date getVersionCreationDate();

    /**
     * Returns the timestamp as a Date of when this version was committed or is
     * 'null' if the version wasn't committed yet.
     */
    public Date getVersionCommitDate();
}
