/*
 * Extends a tag record (id, name, version) with two immutable numbers: the branch's latest version
 * and its latest committed version. The copy constructor takes id, name and version from an
 * existing TagInfo and passes them through the main constructor, so both paths set the same
 * fields. HEAD_ID and HEAD_NAME give the HEAD branch the id 0 and the name "HEAD".
 */
package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class BranchInfo extends TagInfo
{
    private static final long serialVersionUID = 1L;
    
    public static final int HEAD_ID = 0;
    public static final String HEAD_NAME = "HEAD";

    // Id of the HEAD branch as an Integer
    public static final Integer HEAD_ID_INT = new Integer(HEAD_ID);
    // Id for undefined branch
    public static final int UNDEFINED_BRANCH = -1;
    /** Initial state of the HEAD branch. */
    public static final BranchInfo INITIAL_HEAD = new BranchInfo(0, HEAD_NAME, -99, -99, -99);

    private final int latestVersion;
    private final int latestCommittedVersion;

    public BranchInfo(int branchId, String branchName, int version,
        int latestVersion, int latestCommittedVersion)
    {
        
        super(branchId, branchName, version);
        this.latestVersion = latestVersion;
        this.latestCommittedVersion = latestCommittedVersion;
    }

    /**
     * Reads only the getters of info, so a null info throws NullPointerException before any field
     * is set.
     */
    public BranchInfo(TagInfo info, int latestVersion, int latestCommittedVersion)
    {
        this(info.getTagId(), info.getTagName(), info.getVersion(), latestVersion, latestCommittedVersion);
    }

    public int getLatestVersion()
    {
        return latestVersion;
    }

    public int getLatestCommittedVersion()
    {
        return latestCommittedVersion;
    }
}
